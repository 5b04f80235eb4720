package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 *
 * Tratta la creazione di un Index sulla tabella call_records
 * Questo index è particolarmente utile quando ci sono molti tentativi di chiamata
 * per il medesimo numero
 *
 */
public class Ver0_7_1b_indexOnNumber extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 16;
    }

    @Override
    public int getDbVersionAfter() {
        return 17;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        // Shares the version name "0.7.1" with Ver0_7_1_nuovoDb although the numeric version
        // advances from 16 to 17.
        return "0.7.1";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        String tabella = "call_records";
        String nomeIndice = "byNumber";

        if (!indexExists(tabella, nomeIndice)) {

            execSQL("Creating index " + tabella + "." + nomeIndice,
                    "ALTER TABLE `" + tabella + "` ADD INDEX `" + nomeIndice + "` (`number`(10)) ");
            this.setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            this.setUpdateDescription("Index " + tabella + "." + nomeIndice + " already present", UpdatePerformed.State.SKIPPED);
        }

    }

    public void checkSanity() {
    }

    public boolean isUpdateOk() {
        return (!dbErrors);
    }
}
