/*
 * Configures Hibernate for the dialer's mapped entity classes and hands out session factories. One
 * factory comes through the base class's static instance, and others are cached per JDBC URI. A
 * per-URI factory is built from the file configuration with only the connection URL replaced, and
 * stays in a shared map guarded by its own lock until removed. Two logging helpers cover
 * identifier bags and compact exception traces.
 */
package ch.garlevan.app.wombat.tools;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallLog;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.CampaignsOpeningHour;
import ch.garlevan.app.wombat.dialer.containers.DispositionRule;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.HopperEP;
import ch.garlevan.app.wombat.dialer.containers.HopperTrunk;
import ch.garlevan.app.wombat.dialer.containers.LogDim;
import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.dialer.containers.OpeningHour;
import ch.garlevan.app.wombat.dialer.containers.RescheduleRule;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.tpf.gwt.srvHib.BaseHibernateUtil;

import it.garlevan.tpf.U;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.collection.PersistentIdentifierBag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WombatHibUtils extends BaseHibernateUtil {

    public static final int BATCH_SIZE = 100;
    public static final Logger logger = LoggerFactory.getLogger(WombatHibUtils.class);

    /**
     * Registers each persistent class and sets the JDBC fetch and batch sizes to BATCH_SIZE.
     * setupDebugConfiguration runs last, so a subclass override can replace any of these
     * properties.
     */
    @Override
    public void setupLocalConfiguration(Configuration config) {
        config.addClass(Campaign.class)
                .addClass(CampaignsCallList.class)
                .addClass(Trunk.class)
                .addClass(EndPoint.class)
                .addClass(AstServer.class)
                .addClass(CallList.class)
                .addClass(CallLog.class)
                .addClass(RescheduleRule.class)
                .addClass(CallRecord.class)
                .addClass(HopperCampaign.class)
                .addClass(HopperEP.class)
                .addClass(HopperTrunk.class)
                .addClass(LogDim.class)
                .addClass(LogFact.class)
                .addClass(DispositionRule.class)
                .addClass(OpeningHour.class)
                .addClass(CampaignsOpeningHour.class);

        config.setProperty("hibernate.jdbc.fetch_size", "" + BATCH_SIZE);
        config.setProperty("hibernate.jdbc.batch_size", "" + BATCH_SIZE);

        setupDebugConfiguration(config);
    }

    /**
     * Hook for extra debug settings; does nothing by default.
     */
    public void setupDebugConfiguration(Configuration config) {
    }

    /**
     * Each call creates a throwaway instance only to reach the inherited getStaticInstance;
     * loadConfiguration below does the same for loadConfigFromFile.
     */
    public static SessionFactory getSessionFactory() {
        WombatHibUtils obj = new WombatHibUtils();
        return obj.getStaticInstance();
    }

    public static Configuration loadConfiguration() throws IOException {
        WombatHibUtils obj = new WombatHibUtils();
        return obj.loadConfigFromFile();
    }


    /**
     * Factories keyed by JDBC URI; every read and write goes through a synchronized block on this
     * map.
     */
    final static Map<String, SessionFactory> factories = new HashMap<String, SessionFactory>();


    public static SessionFactory getSessionFactoryForJdbc(String jdbcUri) {
        SessionFactory ret = null;
        // The factory is built inside the lock, so two threads asking for the same new URI build
        // only one, while requests for other URIs wait until it is done. A null from a failed
        // config load is cached as well and keeps being returned until killSessionFactoryForJdbc
        // removes it.
        synchronized(factories) {
            if (!factories.containsKey(jdbcUri)) {
                factories.put(jdbcUri, createFactoryForJdbc(jdbcUri));
            }
            ret = factories.get(jdbcUri);
        }
        return ret;
    }

    /**
     * Removes the cached session factory for a JDBC URI.
     */
    public static void killSessionFactoryForJdbc(String jdbcUri) {
        synchronized(factories) {
            // Logs only when the URI had an entry, so repeated calls stay quiet.
            if (null != factories.remove(jdbcUri)) {
                logger.error("Removed session factory for URI: {}", jdbcUri);
            }
        }
    }

    /***
     * Creates the Session Factory using a specific JDBCUri
     */
    private static SessionFactory createFactoryForJdbc(String jdbcUri) {
        Configuration c = null;
        try {
            c = loadConfiguration();
            // Only the connection URL differs, so each per-URI factory keeps every other setting
            // loaded by loadConfigFromFile.
            c.setProperty("hibernate.connection.url", jdbcUri);
            return c.buildSessionFactory();
        } catch (IOException ex) {
            // An unreadable config gives null instead of an exception, and
            // getSessionFactoryForJdbc stores that null.
            logger.error("Cannot load hibernate config", ex);
            return null;
        }
    }

    /**
     * For an identifier bag, logs one "#index=id" line per position at error level. Any other list
     * only gets its size logged. l must not be null, since the else branch calls size on it.
     */
    public static void dumpIdBag(String listname, List l) {
        if (l instanceof PersistentIdentifierBag) {
            PersistentIdentifierBag b = (PersistentIdentifierBag) l;
            StringBuilder sb = new StringBuilder();

            for (int i=0; i<l.size(); i++ ) {
                sb.append("#").append(i)
                        .append("=")
                        .append(b.getIdentifier(null, i))
                        .append("\n");
            }

            Logger log = LoggerFactory.getLogger(WombatHibUtils.class);
            log.error("IdBag for " + listname + " has IDs: \n" + sb.toString());
        } else {
            Logger log = LoggerFactory.getLogger(WombatHibUtils.class);
            log.error("The list for " + listname + " is not an idBag (size: " + l.size() + ")");
        }
    }

    /**
     * Turns a stringified exception into one shorter line. Newlines become spaces, the
     * inner-exception and stack-trace markers are removed, " at " becomes a comma and three
     * package prefixes are shortened. Null gives an empty string.
     */
    public static String shorterTrace(Throwable t) {
        if (null == t) return "";
        String s = U.stringifyException(t)
                .replace("\n", " ")
                .replace("-- Inner Exception --", "")
                .replace("-- End Inner Exception --", "")
                .replace("Stack trace:", "")
                .replace(" at ", ",")
                .replace("ch.garlevan.app.wombat", "/")
                .replace("org.hibernate", "h/")
                .replace("ch.garlevan.oss.slicedbread", "s/")
                .replace("    ", " ")
                .replace("   ", " ")
                .replace("  " ," ");
        return s;
    }

}
