/*
 * Creates the InnoDB tables open_hr and open_hr_rules when absent, moving the schema from 27 to
 * 28. The first holds named opening-hour sets, and the second holds the individual rules.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_7b_opening_hours extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 27;
    }

    @Override
    public int getDbVersionAfter() {
        return 28;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.7";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;


        // Checked on its own, so an existing open_hr does not stop open_hr_rules from being
        // created.
        if (!tableExists("open_hr")) {
            // Besides the business columns, sys_optilock, the sys_user_ ids and the sys_dt_
            // timestamps are created; only sys_optilock is NOT NULL. hidden is a bit(1) flag.
            // AUTO_INCREMENT=15 makes the first generated openingHourId 15 rather than 1.
            execSQL("Creating new table for Opening Hours",
                    "CREATE TABLE `open_hr` (\n" +
                    "  `openingHourId` int(11) NOT NULL AUTO_INCREMENT,\n" +
                    "  `sys_optilock` int(11) NOT NULL,\n" +
                    "  `sys_user_creazione` int(11) DEFAULT NULL,\n" +
                    "  `sys_user_modifica` int(11) DEFAULT NULL,\n" +
                    "  `sys_dt_creazione` datetime DEFAULT NULL,\n" +
                    "  `sys_dt_modifica` datetime DEFAULT NULL,\n" +
                    "  `name` varchar(255) NOT NULL,\n" +
                    "  `securityKey` varchar(255) NOT NULL,\n" +
                    "  `defaultMode` varchar(255) NOT NULL,\n" +
                    "  `comment` varchar(255) NOT NULL,\n" +
                    "  `hidden` bit(1) NOT NULL,\n" +
                    "  PRIMARY KEY (`openingHourId`)\n" +
                    ") ENGINE=InnoDB AUTO_INCREMENT=15 DEFAULT CHARSET=utf8 ");
            changes++;
        }


        if (!tableExists("open_hr_rules")) {
            // bagId is the primary key and is supplied by the inserting code, since it has no
            // AUTO_INCREMENT. opening_rule_id has a plain index, from_dt and to_dt may be null,
            // from_hr and to_hr are stored as varchar, and is_open is a bit(1) flag.
            execSQL("Creating new table for Opening Hours Rules",
                    "CREATE TABLE `open_hr_rules` (\n" +
                    "  `opening_rule_id` int(11) NOT NULL,\n" +
                    "  `rule_name` varchar(255) NOT NULL,\n" +
                    "  `on_dow` varchar(255) NOT NULL,\n" +
                    "  `from_dt` date DEFAULT NULL,\n" +
                    "  `to_dt` date DEFAULT NULL,\n" +
                    "  `from_hr` varchar(255) NOT NULL,\n" +
                    "  `to_hr` varchar(255) NOT NULL,\n" +
                    "  `is_open` bit(1) NOT NULL,\n" +
                    "  `bagId` int(11) NOT NULL,\n" +
                    "  PRIMARY KEY (`bagId`),\n" +
                    "  KEY `FKEE50C7D796241512` (`opening_rule_id`)\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8 ");
            changes++;
        }



        // SKIPPED only when both tables already existed.
        if (changes > 0) {
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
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
