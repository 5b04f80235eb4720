package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Questa modifica convertirà tutte le tabelle in UTF8
 *
 */
public class Ver0_7_5_1_Utf8 extends BaseUpdaterModule {

    public static Logger logger = LoggerFactory.getLogger(Ver0_7_5_1_Utf8.class);

    @Override
    public int getUpdatesOn() {
        return 19;
    }

    @Override
    public int getDbVersionAfter() {
        return 20;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.7.5.1";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        // Includes log_d, log_f and call_logs_backup, which the 0.7.5 update creates; a table left
        // out of this array is not converted.
        String[] tabelle = {
            "arch_classes",
            "arch_lic",
            "arch_syslog",
            "arch_users",
            "astservers",
            "call_lists",
            "call_logs",
            "call_logs_backup",
            "call_records",
            "call_record_attributes",
            "campaigns",
            "campaigns_cl",
            "campaigns_eps",
            "campaigns_retries",
            "campaigns_tks",
            "dbversion",
            "endpoints",
            "hopper",
            "hop_calls",
            "hop_lists",
            "log_d",
            "log_f",
            "rsch_rules",
            "trunks"
        };

        for (String t : tabelle) {
            convertToUtf8(t);
        }


        this.setUpdateDescription("OK", UpdatePerformed.State.OK);
    }

    public void checkSanity() {
    }

    public boolean isUpdateOk() {
        return (!dbErrors);
    }

    /**
     * CONVERT TO rewrites the existing column data as well as the table default; MySQL's utf8
     * stores at most three bytes per character. The table name goes into the statement unquoted.
     */
    public void convertToUtf8(String cName) {
        if (tableExists(cName)) {
            String sql = "ALTER TABLE " + cName + " CONVERT TO CHARACTER SET utf8 COLLATE utf8_general_ci";
            this.execSQL("Updating encoding to UTF-8: " + cName, sql);
        }
    }
}
