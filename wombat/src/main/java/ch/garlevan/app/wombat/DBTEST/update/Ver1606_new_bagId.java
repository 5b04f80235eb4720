/*
 * Schema update step from version 35 to 36, named "16.06", that redefines bagId as CHAR(40) NOT
 * NULL DEFAULT '' in hop_calls, campaigns_retries and hop_lists.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver1606_new_bagId extends BaseUpdaterModule {


    @Override
    public int getUpdatesOn() {
        return 35;
    }

    @Override
    public int getDbVersionAfter() {
        return 36;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "16.06";
    }

    @Override
    public void doUpdate() {

        boHasRun = true;
        String sql = "";

        // * Alter hop_calls
        sql = "ALTER TABLE `hop_calls` CHANGE `bagId` `bagId` CHAR(40)  NOT NULL  DEFAULT '' ";
        // A 36-character UUID in text form fits in 40 characters. None of the three ALTERs is
        // guarded, and the counter below is always raised, so the step always records OK.
        execSQL("Make bagID an UUID in hop_calls", sql);

        // * Alter campaigns_retries
        sql = "ALTER TABLE `campaigns_retries` CHANGE `bagId` `bagId` CHAR(40)  NOT NULL  DEFAULT '' ";
        execSQL("Make bagID an UUID in campaigns_retries", sql);

        // * Alter hop_lists
        sql = "ALTER TABLE `hop_lists` CHANGE `bagId` `bagId` CHAR(40)  NOT NULL  DEFAULT '' ";
        execSQL("Make bagID an UUID in hop_lists", sql);


        int updatesDone = 0;
        updatesDone ++;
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
