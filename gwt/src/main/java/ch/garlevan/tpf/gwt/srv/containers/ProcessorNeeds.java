/*
 * Records, as four flags, what a processor needs before it runs. compute merges the needs of
 * several processors into one by OR-ing each flag. The build helpers create the common flag sets.
 */
package ch.garlevan.tpf.gwt.srv.containers;

import java.util.List;

/**
 *
 * This container holds the dependencies of a processor:
 * database connection, user session, logged-in user and
 * a startable transaction.
 * 
 */
public class ProcessorNeeds {

    public boolean requiresDbConnection = false;
    public boolean requiresUserSession = false;
    public boolean userMustBeloggedIn = false;
    public boolean transactionMustBeStartable = false;
    
    /**
     * An empty list yields all flags false. For example, one entry needing only a database and
     * another needing only login give a result that needs both.
     */
    public static ProcessorNeeds compute(List<ProcessorNeeds> lNeeds) {
        ProcessorNeeds result = new ProcessorNeeds();
        for (ProcessorNeeds pn : lNeeds) {
            if (pn.requiresDbConnection) result.requiresDbConnection = true;
            if (pn.requiresUserSession) result.requiresUserSession = true;
            if (pn.userMustBeloggedIn) result.userMustBeloggedIn = true;
            if (pn.transactionMustBeStartable) result.transactionMustBeStartable = true;
        }
        return result;
    }

    /**
     * The argument order differs from the field order: the third argument sets
     * transactionMustBeStartable and the fourth sets userMustBeloggedIn.
     */
    public static ProcessorNeeds build(boolean db, boolean ctxt, boolean startabel, boolean reqLogin) {
        ProcessorNeeds pn = new ProcessorNeeds();
        pn.requiresDbConnection = db;
        pn.requiresUserSession = ctxt;
        pn.transactionMustBeStartable = startabel;
        pn.userMustBeloggedIn = reqLogin;
        return pn;
    }

    /**
     * Requires a database, a session and a startable transaction, but not a logged-in user.
     */
    public static ProcessorNeeds buildDefault() {
        return build(true, true, true, false);
    }    

    public static ProcessorNeeds buildLoggedOn() {
        // The default needs, plus a logged-in user.
        return build(true, true, true, true);
    }
}
