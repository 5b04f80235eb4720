/*
 * Schema update step from version 34 to 35 that renumbers campaigns_retries.bagId and makes it the
 * primary key. Rows are copied into a temporary table with a running rank, the original is emptied
 * and reloaded with rank as bagId, and each statement relies on the one before it.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_9_5b_wrong_index_retries extends BaseUpdaterModule {


    @Override
    public int getUpdatesOn() {
        return 34;
    }

    @Override
    public int getDbVersionAfter() {
        return 35;
    }
    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.9.5";
    }

    @Override
    public void doUpdate() {

        boHasRun = true;
        String sql = "";

        // * Drop the primary key
        sql = "ALTER TABLE `campaigns_retries` DROP PRIMARY KEY";
        execSQL("CR: drop PK", sql);

        // * Drop the bagId index
        sql = "ALTER TABLE `campaigns_retries` DROP INDEX `bagId`";
        execSQL("CR: drop index bagId", sql);
        // * Recreate table, renumbering bagId by rank
        sql = "SET @rank=0";
        // Starting at 0 gives the first copied row rank 1; the user variable and the temporary
        // table exist only within one MySQL session.
        execSQL("CR: create rank", sql);

        // Example: rows (hopId 1, bagId 7), (1, 9) and (2, 3) get ranks 1, 2 and 3.
        sql = "CREATE TEMPORARY TABLE rank_temp2\n" +
                "AS (SELECT *, @rank:=@rank+1 AS rank " +
                " FROM campaigns_retries " +
                " ORDER BY hopId ASC, bagId ASC)";

        execSQL("CR: reindex temp table by rank", sql);

        sql = "TRUNCATE TABLE campaigns_retries";
        execSQL("CR: empty table ", sql);

        // Rank takes the bagId position in the target table's column order.
        sql = "INSERT INTO campaigns_retries\n" +
                "SELECT hopId, cr, retry_Id, comment, retry, scheduleAfter, rank as bagId FROM rank_temp2";

        execSQL("CR: reload table", sql);

        sql = "ALTER TABLE `campaigns_retries` ADD PRIMARY KEY (`bagId`)";
        execSQL("CR: force new primary key", sql);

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
