/*
 * Creates the log_d and log_f tables, where each log_f row points to a log_d row through
 * dimensions, and copies call_logs into call_logs_backup. This takes the schema from version 17 to
 * 18 (named 0.7.5). Each of the three steps runs only when tableExists reports its table missing,
 * so a rerun skips them. The step always ends by reporting OK, and isUpdateOk checks the dbErrors
 * flag.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 *
 * Tratta la creazione delle tabelle di log partizionate.
 * La tabella call_logs viene copiata in call_logs_backup.
 *
 */
public class Ver0_7_5_tabelleSeparateLog extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 17;
    }

    @Override
    public int getDbVersionAfter() {
        return 18;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.7.5";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        if (!tableExists("log_d")) {
            // log_d stores list, trunk, astId, endpoint, campaign and run ids, each paired with a
            // name, plus runStarted; every column except id is nullable.
            String sql = " CREATE TABLE `log_d` (    "
                    + "\t`id` INT(11) NOT NULL AUTO_INCREMENT,    "
                    + "\t`listId` INT(11) NULL DEFAULT NULL,    "
                    + "\t`listName` VARCHAR(255) NULL DEFAULT NULL,    "
                    + "\t`trunkId` INT(11) NULL DEFAULT NULL,    "
                    + "\t`trunkName` VARCHAR(255) NULL DEFAULT NULL,    "
                    + "\t`astId` INT(11) NULL DEFAULT NULL,    "
                    + "\t`astName` VARCHAR(255) NULL DEFAULT NULL,    "
                    + "\t`epId` INT(11) NULL DEFAULT NULL,    "
                    + "\t`epName` VARCHAR(255) NULL DEFAULT NULL,    "
                    + "\t`campId` INT(11) NULL DEFAULT NULL,    "
                    + "\t`campName` VARCHAR(255) NULL DEFAULT NULL,    "
                    + "\t`runId` INT(11) NULL DEFAULT NULL,    "
                    + "\t`runName` VARCHAR(255) NULL DEFAULT NULL,    "
                    + "\t`runStarted` DATETIME NULL DEFAULT NULL,    "
                    + "\tPRIMARY KEY (`id`)    "
                    + ")    "
                    + "COLLATE='latin1_swedish_ci'    "
                    + "ENGINE=InnoDB    "
                    + "ROW_FORMAT=DEFAULT    "
                    + "AUTO_INCREMENT=2   ";
            execSQL("Creating table log_d", sql);
        }

        // Must come after log_d: MySQL refuses to create the foreign key on dimensions while the
        // referenced log_d table is absent.
        if (!tableExists("log_f")) {
            // Every log_f column is NOT NULL, so inserts must supply each value; byNumber and
            // byCallId index lookups by callNumber and callId, and InnoDB is needed for the
            // foreign key to be enforced.
            String sql = " CREATE TABLE `log_f` (      "
                    + "\t`id` INT(11) NOT NULL AUTO_INCREMENT,      "
                    + "\t`dimensions` INT(11) NOT NULL,      "
                    + "\t`callId` INT(11) NOT NULL,      "
                    + "\t`callNumber` VARCHAR(255) NOT NULL,      "
                    + "\t`numberDialed` VARCHAR(255) NOT NULL,      "
                    + "\t`attributes` LONGTEXT NOT NULL,      "
                    + "\t`attempted` DATETIME NOT NULL,      "
                    + "\t`waitPre` INT(11) NOT NULL,      "
                    + "\t`waitAfter` INT(11) NOT NULL,      "
                    + "\t`talk` INT(11) NOT NULL,      "
                    + "\t`statusCode` VARCHAR(255) NOT NULL,      "
                    + "\t`astChannel` VARCHAR(255) NOT NULL,      "
                    + "\t`astUnique` VARCHAR(255) NOT NULL,      "
                    + "\t`nRetry` INT(11) NOT NULL,      "
                    + "\t`statusExt` VARCHAR(255) NOT NULL,      "
                    + "\t`nextRetry` INT(11) NOT NULL,      "
                    + "\t`wombatId` VARCHAR(255) NOT NULL,      "
                    + "\t`subEp` VARCHAR(255) NOT NULL,      "
                    + "\tPRIMARY KEY (`id`),      "
                    + "\tINDEX `byNumber` (`callNumber`),      "
                    + "\tINDEX `byCallId` (`callId`),      "
                    + "\tINDEX `FK625EE2BE27A3EB2` (`dimensions`),      "
                    + "\tCONSTRAINT `FK625EE2BE27A3EB2` FOREIGN KEY (`dimensions`) REFERENCES `log_d` (`id`)      "
                    + ")      "
                    + "COLLATE='latin1_swedish_ci'      "
                    + "ENGINE=InnoDB      "
                    + "ROW_FORMAT=DEFAULT      "
                    + "AUTO_INCREMENT=4     ";
            execSQL("Creating table log_f", sql);
        }

        if (!tableExists("call_logs_backup")) {
            // CREATE TABLE ... AS SELECT copies rows and column types but not the primary key or
            // indexes of call_logs; because it runs only when the backup table is missing, a rerun
            // does not refresh the copy.
            execSQL("Creating backup copy of old logs", "CREATE TABLE call_logs_backup  AS  SELECT * FROM call_logs");
        }

        // migracion de dati
        execSQL("Data conversion follows - <b>this may take a while</b> (about one minute per 30k existing log records)", "SELECT 1");

        // The SELECT 1 just above changes no data; it sends the conversion-time notice through
        // execSQL like any other step. The OK here is reported even when all three tables already
        // existed, since this update never uses SKIPPED.
        this.setUpdateDescription("OK", UpdatePerformed.State.OK);
    }

    public void checkSanity() {
    }

    public boolean isUpdateOk() {
        return (!dbErrors);
    }
}
