/*
 * Schema update step from version 32 to 33 ("0.9.4") that removes orphan rows and then ties
 * campaigns_oh.rule to open_hr.openingHourId with a foreign key. The deletes must come first,
 * because adding the constraint fails while any row still points at a missing key.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_9_4_delete_rules extends BaseUpdaterModule {


    @Override
    public int getUpdatesOn() {
        return 32;
    }

    @Override
    public int getDbVersionAfter() {
        return 33;
    }
    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.9.4";
    }

    @Override
    public void doUpdate() {

        boHasRun = true;

        int updatesDone = 0;
        String sql = "";
        //
        // Checking campaigns sanity
        //
        sql = "delete from campaigns_oh where rule not in (select openingHourId from open_hr)";
        execSQL("Checking sanity in campaigns_oh", sql);

        // Runs after the first delete so that campaigns_ohs rows whose cohId lost its last
        // campaigns_oh row in that delete are removed as well.
        sql = "delete from campaigns_ohs where cohId not in (select distinct cohId from campaigns_oh)";
        execSQL("Checking sanity in campaigns_ohs", sql);

        sql = "alter table campaigns_oh " +
                " ADD CONSTRAINT `FKA57B235CD64DEB7` FOREIGN KEY (`rule`) REFERENCES `open_hr` (`openingHourId`)";

        execSQL("Creating contraint", sql);

        // The counter is raised without a condition, so this step always records OK.
        updatesDone++;
        if ( updatesDone > 0) {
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
