package ch.garlevan.tpf.dbcreator.dbtest;

/**
 * This is the base class for all the updaters. 
 * During an update, all the updaters will be scanned and 
 * getUpdatesOn will be called. If it equals the actual 
 * version stored on the Db then the update will be run.
 * 
 * After that the db version will be updated and the next updater will be
 * checked, up to all of them will be applied.
 * 
 */
public abstract class BaseUpdaterModule extends BaseDbMaintModule {

    /**
     * The version the database must be at exactly for this updater to run.
     */
    abstract public int getUpdatesOn();

    /**
     * Must differ from getUpdatesOn, e.g. 7 → 8. If it does not, the updater matches again on
     * every pass.
     */
    abstract public int getDbVersionAfter();



    @Override
    public boolean willUpdate(int currentVersion ) {

        // Only sequential updates: runs exactly on the version it updates from.
        if (getUpdatesOn() == currentVersion) {
            return true;
        }

        return false;
    }

}
