package ch.garlevan.tpf.gwt.srvHib.testers;

import org.hibernate.Session;

/**
 * Shared state for integration helpers: the current session and a counter for unique object names.
 */
public class BaseIntegrationLib {
    public Session  session     = null;
    public String   testName    = "";

    // ----------------------------------------------------------
    // Basic counter management

    // Keeps track of the numer of objects created in this test
    // Notice that you must save this counter in your derived class
    // otherwise you loose the value each time you create a new
    // instance.
    public int objcounter       = 0;

    // ============================================================


    /**
     * Inizialitazion for the IntegrationtesterLib
     */
    public void init(Session hibSession, int lastObjCounter) {
        // Both values are replaced on each init; the counter continues from the passed value
        // rather than restarting at zero.
        session = hibSession;
        objcounter = lastObjCounter;
    }

    /**
     * Given a string, this method will add a unique counter
     * to the string in order to assure that for the same test
     * case all strings created will be different.
     */
    public String mkRandom(final String in) {
        // Post-increment: with counter 5 and test "t1", "name" gives "name_t1#5" and the counter
        // becomes 6.
        return in+"_"+testName+"#"+(objcounter++);
    }

}
