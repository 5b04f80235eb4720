/*
 * Creates the InnoDB table disp_rules, which holds disposition rules, when it does not exist yet,
 * moving the schema from 25 to 26.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_6_disposition_rules extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 25;
    }

    @Override
    public int getDbVersionAfter() {
        return 26;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.6";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;

        // The existence check is on the table name only; an existing table is left as it is, even
        // if its columns differ.
        if (!tableExists("disp_rules")) {
            // dispositionId is generated by AUTO_INCREMENT. campaignId and idx are the only
            // nullable columns. The KEY on campaignId is a plain index, not a foreign-key
            // constraint.
            execSQL("Creating new table for disposition rules",
                    "CREATE TABLE `disp_rules` (\n" +
                    "  `dispositionId` int(11) NOT NULL AUTO_INCREMENT,\n" +
                    "  `on_state` varchar(255) NOT NULL,\n" +
                    "  `on_ext_state` varchar(255) NOT NULL,\n" +
                    "  `with_rtr_pend` int(11) NOT NULL,\n" +
                    "  `verb` varchar(255) NOT NULL,\n" +
                    "  `destination` varchar(255) NOT NULL,\n" +
                    "  `text` longtext NOT NULL,\n" +
                    "  `defer_sec` int(11) NOT NULL,\n" +
                    "  `var_mode` varchar(255) NOT NULL,\n" +
                    "  `addl_vars` varchar(255) NOT NULL,\n" +
                    "  `campaignId` int(11) DEFAULT NULL,\n" +
                    "  `idx` int(11) DEFAULT NULL,\n" +
                    "  PRIMARY KEY (`dispositionId`),\n" +
                    "  KEY `FKB43C781AAA548B3C` (`campaignId`)\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8 ");
            changes++;
        }


        if (changes > 0) {
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            // Reported as SKIPPED when the table was already present, despite the shared "Field"
            // wording.
            setUpdateDescription("Field already present", UpdatePerformed.State.SKIPPED);
        }
    }

    @Override
    public void checkSanity() {
    }

    @Override
    public boolean isUpdateOk() {
        return !dbErrors;
    }

}
