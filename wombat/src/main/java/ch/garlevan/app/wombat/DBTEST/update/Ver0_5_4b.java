/*
 * Takes the database from version 4 to 5, under the same 0.5.4 label as Ver0_5_4, by redefining
 * the columns of arch_users and arch_classes so that most of them accept NULL. Two ALTER TABLE
 * statements run in turn with no existence checks. Because each CHANGE COLUMN keeps the column's
 * own name, running the module again sets the same definitions a second time. The OK description
 * is set unconditionally, so isUpdateOk, through the inherited dbErrors flag, is the only result
 * signal.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * Makes the columns of arch_users and arch_classes nullable
 * 
 */
public class Ver0_5_4b extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 4;
    }

    public int getDbVersionAfter() {
        return 5;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.5.4";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        // Each CHANGE COLUMN repeats the old name as the new name, so only the definition changes;
        // sys_optilock is the one column here that stays NOT NULL.
        String sql = " ALTER TABLE `arch_users` "
                + "    CHANGE COLUMN `login` `login` VARCHAR(50) NULL DEFAULT '',"
                + "   CHANGE COLUMN `PASSWORD` `PASSWORD` VARCHAR(50) NULL DEFAULT '',"
                + "   CHANGE COLUMN `real_name` `real_name` VARCHAR(50) NULL DEFAULT '',"
                + "   CHANGE COLUMN `abilitato` `abilitato` TINYINT(4) NULL DEFAULT '0',"
                + "   CHANGE COLUMN `email` `email` VARCHAR(50) NULL DEFAULT '',"
                + "   CHANGE COLUMN `masterkey` `masterkey` TINYINT(4) NULL DEFAULT '0',"
                + "   CHANGE COLUMN `classe` `classe` INT(11) NULL DEFAULT '0',"
                + "   CHANGE COLUMN `chiavi_utente` `chiavi_utente` TEXT NULL,"
                + "   CHANGE COLUMN `n_logon` `n_logon` INT(11) NULL DEFAULT '0',"
                + "   CHANGE COLUMN `ultimo_logon` `ultimo_logon` DATETIME NULL DEFAULT '0000-00-00 00:00:00',"
                + "   CHANGE COLUMN `commento` `commento` VARCHAR(200) NULL DEFAULT '',"
                + "   CHANGE COLUMN `token` `token` VARCHAR(50) NULL DEFAULT '',"
                + "   CHANGE COLUMN `sys_dt_creazione` `sys_dt_creazione` DATETIME NULL,"
                + "   CHANGE COLUMN `sys_user_creazione` `sys_user_creazione` INT(11) NULL,"
                + "   CHANGE COLUMN `sys_dt_modifica` `sys_dt_modifica` DATETIME NULL,"
                + "   CHANGE COLUMN `sys_user_modifica` `sys_user_modifica` INT(11) NULL,"
                + "   CHANGE COLUMN `sys_optilock` `sys_optilock` INT(11) NOT NULL DEFAULT '0'  ";
        execSQL("Updating nullability of arch_users", sql);

        // Besides making chiavi nullable, the AFTER `des_classe` clause places it directly after
        // des_classe in the column order.
        sql = "ALTER TABLE `arch_classes` "
                + " CHANGE COLUMN `nome_classe` `nome_classe` VARCHAR(15) NULL DEFAULT '',"
                + "  CHANGE COLUMN `des_classe` `des_classe` VARCHAR(200) NULL DEFAULT '',"
                + "  CHANGE COLUMN `chiavi` `chiavi` TEXT NULL AFTER `des_classe` ";
        execSQL("Updating nullability of arch_classes", sql);

        setUpdateDescription("OK", UpdatePerformed.State.OK);
    }

    @Override
    public void checkSanity() {
        /// nothing to do
    }

    @Override
    public boolean isUpdateOk() {
        return !dbErrors;
    }
}
