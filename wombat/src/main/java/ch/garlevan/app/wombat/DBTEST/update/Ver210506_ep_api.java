/*
 * Schema update step from version 39 to 40 ("21.06") that redefines endpoints.type as
 * ENUM('PHONE','QUEUE','API') with default PHONE, so rows may hold API besides PHONE and QUEUE.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;

public class Ver210506_ep_api extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 39;
    }

    @Override
    public int getDbVersionAfter() {
        // Derived from getUpdatesOn: 39 + 1 gives 40.
        return getUpdatesOn() +1;
    }

    public String getDbVersionAfterUpdate() {
        return "21.06";
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "21.06";
    }

    @Override
    public void doUpdate() {
        execSQL("Add new type in end-point",
                "ALTER TABLE `endpoints` CHANGE `type` `type` ENUM('PHONE','QUEUE','API') NOT NULL  DEFAULT 'PHONE' ");
        boHasRun = true;
    }

    @Override
    public void checkSanity() {

    }

    @Override
    public boolean isUpdateOk() {
        return !dbErrors;
    }

}
