/*
 * Adds the reverseDialing and stepwiseReverse columns to endpoints, taking the schema from version
 * 13 to 14 (named 0.6.15). Each ALTER runs only when fieldExists reports the column missing, so a
 * rerun issues no statements. The number of columns actually added decides between OK and SKIPPED.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 *
 * This update adds fields for reverse dialing
 * tables endpoints
 *
 */
public class Ver0_6_15_reverseDialing extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 13;
    }

    @Override
    public int getDbVersionAfter() {
        return 14;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.6.15";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        int perf = 0;

        if (!fieldExists("endpoints", "reverseDialing")) {
            // Nullable BIT(1) with default 0, so existing endpoint rows start with the flag off.
            execSQL("Creating field endpoints.reverseDialing", "ALTER TABLE `endpoints`  ADD COLUMN `reverseDialing` BIT(1) NULL DEFAULT 0");
            perf++;
        }

        if (!fieldExists("endpoints", "stepwiseReverse")) {
            execSQL("Creating field endpoints.stepwiseReverse", "ALTER TABLE `endpoints`  ADD COLUMN `stepwiseReverse` BIT(1) NULL DEFAULT 0");
            perf++;
        }

        // One added column is enough for OK; SKIPPED only when both columns already existed.
        if (perf > 0) {
            this.setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            this.setUpdateDescription("Field already present", UpdatePerformed.State.SKIPPED);
        }
    }

    @Override
    public void checkSanity() {
    }

    @Override
    public boolean isUpdateOk() {
        return (!dbErrors);
    }
}
