/*
 * Applies a suite of maintenance modules to a database and reports what each one did. doUpdate
 * walks the list, opening one connection the first time a module needs it and reading the current
 * schema version from it. Each module whose willUpdate accepts that version then runs with the
 * shared connection and context map. A successful module starts another full pass, and
 * version-bearing modules move currentVersion forward so the next sequential step becomes
 * eligible. The other methods run a single module by class name, list the suite, find the highest
 * target version, fill the context from a request, and escape strings for JSON.
 */
package ch.garlevan.tpf.dbcreator.dbtest;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.presentation.html.XssFilter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSchemaUpdater {

    public static final Logger logger = LoggerFactory.getLogger(BaseSchemaUpdater.class);

    /**
     * Stays null until setJdbcUri is called; it is only read when a module requires a connection.
     */
    String stJdbcUri = null;

    /**
     * This function must return the updaters to be applied.
     */
    public abstract List<BaseDbMaintModule> getUpdateSuite();

     public LTable doOptimize() throws TechException {
         return null;
     }

    public List<UpdatePerformed> doUpdateAll()  throws TechException {
        // Asks getUpdateSuite for a fresh list on every call.
        return doUpdate( getUpdateSuite());
    }


    /** Carry out the update of the schema.
     * @param vUpdaters The updaters to be applied; they are rescanned as long as one of them succeeds.
     */
    public List<UpdatePerformed> doUpdate( List<BaseDbMaintModule> vUpdaters)  throws TechException {
        List<UpdatePerformed> result = new ArrayList<UpdatePerformed>();
        boolean redo = true;
        Connection connection = null;
        // -1 means the version has not been read yet. Modules checked before any connection is
        // opened see this value in willUpdate.
        int currentVersion = -1;

        try {
        while (redo) {
            redo = false;

            for (int i = 0; i < vUpdaters.size(); i++) {
                BaseDbMaintModule module = vUpdaters.get(i);

                // The connection is opened at most once and reused across passes. After that, the
                // version is tracked in memory rather than read again.
                if(module.requiresDbConnection() && (connection==null)) {
                    connection =  SQL.openConnection("", stJdbcUri);
                    currentVersion = getCurrentDbVersion(connection);
                }

                if (module.willUpdate(currentVersion)) {
                    logger.warn(module.getClassName());
                    // The connection and context are injected before doUpdate. The connection is
                    // still null here if no module so far has required one.
                    module.setConnection(connection);
                    module.setContext( this.hmContext );
                    module.doUpdate();
                    module.checkSanity();
                    logger.warn("Fatto fino a sanity");

                    logger.warn("Ok:"+module.isUpdateOk()+" - HasRun: "+module.hasAlreadyRun() );
                    if (module.isUpdateOk()) {
                        // Only version-bearing modules move the version. For example, at version 3
                        // a module with getUpdatesOn 3 and getDbVersionAfter 4 sets 4, and the
                        // next pass runs the module that updates on 4.
                        if (module instanceof BaseUpdaterModule) {

                            BaseUpdaterModule um = (BaseUpdaterModule)module;
                            logger.warn("Set version to :"+um.getDbVersionAfter() );
                            module.setDBVersion( um.getDbVersionAfter() );
                            currentVersion = um.getDBVersion();
                        }
                        // Any success forces a rescan, so modules listed earlier than the one that
                        // just ran get another chance at the new version.
                        redo = true;
                    }

                    // A result is recorded for every module that willUpdate accepted, whether it
                    // succeeded or not.
                    result.add( module.getUpdateDescr() );
                }
            }
        }
        } finally {
            // Runs even when a module throws, so the shared connection is released before the
            // exception propagates.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.warn("Error closing connection", e);
                }
            }
        }

        return result;
    }


    private int getCurrentDbVersion(Connection cnx) {
        // A throwaway module is used only to read the version. Detaching the connection afterwards
        // leaves closing it to doUpdate.
        BaseDbMaintModule updater = new BaseDbMaintModule();
        updater.setConnection(cnx);
        int cv = updater.getDBVersion();
        updater.setConnection(null);
        return cv;
    }


    public void setJdbcUri( String stJdbcUri ) {
        logger.warn( stJdbcUri );
        this.stJdbcUri = stJdbcUri;
    }


    public String getJsonForUpdateModules() {
        StringBuilder result = new StringBuilder();
        List<BaseDbMaintModule> vUpdaters = getUpdateSuite();

        int n = 0;
        for (BaseDbMaintModule m : vUpdaters) {
            String clName = m.getClass().getCanonicalName();
            String desc = m.getUpdateDescription();
            if ( n>0) result.append(", ");
            // Each entry is a two-element array of canonical class name and description followed
            // by a newline. For two modules this gives [ "a.B", "x"] and then , [ "a.C", "y"]. No
            // enclosing brackets are added.
            result.append( "[ \"").append(clName).append("\", \"").append(desc).append("\"]\n");
            n++;
        }

        return result.toString();
    }



    public UpdatePerformed runSingleUpdater( String className) {
        for (BaseDbMaintModule m : getUpdateSuite() ) {
            // The match ignores case and the first matching module wins. With no match, an ERROR
            // result carrying the requested name is returned.
            if (m.getClass().getCanonicalName().equalsIgnoreCase(className)) {
                return runSingleUpdater( m);
            }
        }

        return UpdatePerformed.buildError( "Class Not Found", className );
    }





    public UpdatePerformed runSingleUpdater( BaseDbMaintModule module) {

        List<BaseDbMaintModule> toRun = new ArrayList<BaseDbMaintModule> ();
        toRun.add(module);
        UpdatePerformed result = null;

        try {
            // The redo loop still applies, so a module that succeeds and is accepted again on the
            // rescan yields more than one result.
            List<UpdatePerformed> up = doUpdate(toRun);

            if (up.size() == 1) {
                result = up.get(0);
            } else {
                if (up.size() == 0 ) {
                    // No result means willUpdate rejected the module at the current version.
                    result = UpdatePerformed.buildSkipped( module, " -- skipped -- ");
                } else {
                    result = UpdatePerformed.buildSkipped( module, "Multiple updaters? "+ up.toString() );
                }
            }

        } catch (Throwable t) {
            logger.error( "Error updating {}", module.getClassName(),  t );
            result = UpdatePerformed.buildError( module,  "Error:  "+ U.stringifyException( t ) );
        }

        return result;
    }

    /**
     * Restituisce la versione più alta presente tra tutti gli updater.
     */
    public int getMaximumUpdateVersion() {
        // Starting at 0 means a suite with no version-bearing modules, or only targets at or below
        // 0, yields 0. For targets 3, 7 and 5 the result is 7.
        int result = 0;
        List<BaseDbMaintModule> vUpdaters = getUpdateSuite();

        for (int i=0; i<vUpdaters.size(); i++) {
            BaseDbMaintModule m = vUpdaters.get(i);
            if (m instanceof BaseUpdaterModule) {
                BaseUpdaterModule um = (BaseUpdaterModule) m;
                int dbv = um.getDbVersionAfter();
                if (dbv>result) result=dbv;
            }
        }
        return result;
    }


    /**
     * One map is shared by every module run. Later setContext calls overwrite equal keys, but keys
     * are never removed.
     */
    Map<String, String> hmContext = new HashMap<String, String>();

    public void setContext( HttpServletRequest req ) {
        Enumeration<String> params = req.getParameterNames();

        while (params.hasMoreElements()) {
            String key = params.nextElement();
            // Values go through XssFilter and keep a single value per parameter name.
            String val = XssFilter.getParameter( req, key );

            hmContext.put( key, val);
        }
    }



    public static String toJson(String s) {
        char[] ca = s.toCharArray();
        StringBuffer sb = new StringBuffer();

        sb.append( "\"");

        // Only the quote, backslash, slash and five control characters are escaped; every other
        // character is copied as is. For example, a"b/c becomes "a\"b\/c" with the surrounding
        // quotes. A null argument throws from toCharArray.
        for (int i=0; i<ca.length; i++) {
            char c = ca[i];
            switch( c ) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '/':  sb.append("\\/"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    sb.append(c);
            }
        }

        sb.append( "\"");

        return sb.toString();
    }



}
