/*
 * Creates two InnoDB tables when absent: campaigns_oh, with one rule reference per row, and
 * campaigns_ohs, which links campaigns to those rows by position. This moves the schema from 26 to
 * 27.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_7_campaigns_opening_hours extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 26;
    }

    @Override
    public int getDbVersionAfter() {
        return 27;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.7";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;


        // Each table is checked separately, so a rerun creates only the one that is missing.
        if (!tableExists("campaigns_oh")) {
            // cohId is generated by AUTO_INCREMENT; rule is nullable and has a plain index.
            execSQL("Creating new table for Campaign Opening Hours",
                    "CREATE TABLE `campaigns_oh` (\n" +
                    "  `cohId` int(11) NOT NULL AUTO_INCREMENT,\n" +
                    "  `rule` int(11) DEFAULT NULL,\n" +
                    "  PRIMARY KEY (`cohId`),\n" +
                    "  KEY `FKA57B235CD64DEB7` (`rule`)\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8 ");
            changes++;
        }


        if (!tableExists("campaigns_ohs")) {
            // The composite primary key (campaignId, idx) allows one entry per position per
            // campaign; a second row with campaignId 3 and idx 0 would be rejected. cohId has its
            // own index for lookups in the reverse direction.
            execSQL("Creating new table for Campaign Opening Hours list",
                    "CREATE TABLE `campaigns_ohs` (\n" +
                    "  `campaignId` int(11) NOT NULL,\n" +
                    "  `cohId` int(11) NOT NULL,\n" +
                    "  `idx` int(11) NOT NULL,\n" +
                    "  PRIMARY KEY (`campaignId`,`idx`),\n" +
                    "  KEY `FK409E94DEAA548B3C` (`campaignId`),\n" +
                    "  KEY `FK409E94DE963CD411` (`cohId`)\n" +
                    ") ENGINE=InnoDB  DEFAULT  CHARSET=utf8 "
            );
            changes++;
        }


        if (changes > 0) {
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            // SKIPPED only when both tables were already present.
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
