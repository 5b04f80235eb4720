/*
 * Overwrites the grant keys stored in arch_classes.chiavi for the USERS and ADMIN classes, taking
 * the schema from version 10 to 11 (named 0.6.5).
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 *
 * This update sets the default grants
 * of the USERS and ADMIN classes
 */
public class Ver0_6_5_defKeys extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 10;
    }

    @Override
    public int getDbVersionAfter() {
        return 11;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.6.5";
    }

    @Override
    public void doUpdate() {
        this.boHasRun = true;

        // No existence check guards these UPDATEs: every run replaces the whole space-separated
        // key list, so other keys set on these classes are lost. The literals use double quotes,
        // which MySQL reads as strings only while ANSI_QUOTES is off.
        execSQL("Updating grants for USER class", "UPDATE arch_classes SET chiavi = \"USER RT REPORT LIST CAMP V_WBT\"  WHERE nome_classe = \"USERS\" ");
        execSQL("Updating grants for ADMIN class", "UPDATE arch_classes SET chiavi = \"USER ADMIN RT SYSLOG REPORT LIST CAMP LICKEY V_WBT CTRL_WBT\"  WHERE nome_classe = \"ADMIN\" ");
        this.setUpdateDescription("OK", UpdatePerformed.State.OK);
    }

    @Override
    public void checkSanity() {

    }

    @Override
    public boolean isUpdateOk() {
        return (!dbErrors);
    }
}
