/*
 * Listens to the web app's servlet context through LLMv2. On startup it builds the Hibernate
 * session factory, starts a JMX reporter for the shared metrics registry, installs an en_US
 * translation decoder in TranslationSingleton, and then registers the dialer watchdog thread as
 * "WD/WOMBAT_WATCH". The watchdog is started only if three conditions hold: the database schema is
 * at the latest revision, there is no WEB-INF/donotstart flag file, and the license grants at
 * least one channel. customDispose sends a stop message to that thread. Threads are found and
 * addressed through the shared MessagingConsole by their description strings.
 */
package ch.garlevan.app.wombat.ui.svr;

import ch.garlevan.app.wombat.DBTEST.WbtUpdater;
import ch.garlevan.app.wombat.dialer.WombatDialerWatchdog;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.transaction.cs.LLMv2;
import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

import java.net.URL;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletContextTracker extends LLMv2 {

    static Logger logger = LoggerFactory.getLogger(ServletContextTracker.class);
    MessagingConsole console = MessagingConsole.getConsole();

    /**
     * The registry is shared by the name "WombatDialer", so any code calling getMetricsRegistry
     * gets the same registry that this reporter exposes over JMX.
     */
    final MetricRegistry registry = getMetricsRegistry();
    final JmxReporter reporter = JmxReporter.forRegistry(registry).build();    

    /**
     * Builds the shared Hibernate session factory, which holds every mapped class, before anything
     * else can: whoever asks first builds it, and the logon's HibernateUtil would add only the
     * system classes. Building needs no database, so it does not wait for the init sequence.
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        // A failure here is only logged, so the rest of the context initialization still runs.
        try {
            WombatHibUtils.getSessionFactory();
        } catch (Throwable t) {
            logger.error("Cannot build the Hibernate session factory", t);
        }
        super.contextInitialized(event);
    }

    @Override
    public void customInit() {
        logger.error(getProdVer() + "web app starting....");

        // If Metrics fails to start, the error is logged and startup continues.
        try {
            reporter.start();
        } catch (Throwable t) {
            logger.error("Trapped exception starting Metrics", t);
        }
        
        
        // initialize i18n bundles
        ServletContext ctx = this.getCurrentServletContext();
        // Only the en_US bundle is loaded. If loading fails, the error is logged and the decoder
        // is still handed to TranslationSingleton.
        LDecoder decoder = new LDecoder( ctx, "");
        decoder.setLocale( "en", "US");
        try {
            decoder.loadBundleForLocale("wombatdialer");
        } catch (TechException te) {
            logger.error("Error loading en_US", te);
        }
        TranslationSingleton.getInstance().setDecoder( decoder );        

        // Initialize the Hibernate session factory
        WombatHibUtils.getSessionFactory();

        // The watchdog starts only if all three checks pass. canStartWombatNow evaluates every
        // check before combining them, so its log line always shows all three results.
        if (canStartWombatNow()) {

            // If a watchdog is already registered under this name, no second one is created.
            if (console.findByDescription("WD/WOMBAT_WATCH") == null) {
                // execute the wombat controller
                PID myPid = console.registerExistingThreadByName("WD/ThreadSetup" );
                WombatDialerWatchdog watchdog = new WombatDialerWatchdog();
                SysProps.TpfInfo ti = SysProps.getInstance().getTpfInfo();
                watchdog.jdbcDriver = ti.jdbcDriver;
                watchdog.jdbcURI = ti.jdbcUri;
                // Automatic restart is on unless the WEB-INF/norestart flag file exists.
                watchdog.restartOnCrashes = shouldBeRestartingAutomatically();
                console.register(myPid, "WD/WOMBAT_WATCH", watchdog);               
            }

        } else {
            logger.error(getProdVer() + "Wombat should not be started now.");
        }
        
    }

    @Override
    public void customDispose() {
        // disposeThread returns 1 for each stop message it sends. The one-second sleep happens
        // only when something was asked to stop.
        int total = 0;
        total += disposeThread("WD/WOMBAT_WATCH");
        if (total>0) SbTools.sleep(1000);
        logger.error(getProdVer() + " webapp ending - Wombat Asked to terminate.");
    }

    private int disposeThread(String s) {
        // The stop message is sent from the "WD/ThreadSetup" PID, the same name used when the
        // watchdog was registered.
        PID killer = this.console.registerExistingThreadByName( "WD/ThreadSetup");
        PID killme = console.findByDescription(s);
        if (killme != null) {
            console.send( MsgPleaseStop.build(killer, killme) );
            logger.error("Thread " + s + " asked to terminate");
            return 1;
        }
        return 0 ;
    }

    private String getProdVer() {
        return getProductName() + " [" + getProductVersion() + "] ";
    }

    public String getProductName() {
        return "WombatDialer";
    }

    public String getProductVersion() {
        return "25.02.5 38 - 2026.10.22-10:34 - 6735b6ff47d@rel_25_02_m";
    }

    private boolean canStartWombatNow() {
        boolean haveLatestDbVersion = iHaveLatestDb();
        boolean letsStart = shouldBeStarting();
        boolean haveSomeChans = haveAtLeastOneChan();

        logger.error("Startup: LDB:" + haveLatestDbVersion + " STA:" + letsStart + " CHL:" + haveSomeChans);
        
        return haveLatestDbVersion && letsStart && haveSomeChans;
    }

    private boolean iHaveLatestDb() {
        // The expected revision is the highest update WbtUpdater knows about. For example, a
        // database at 41 with an updater maximum of 42 gives false, and the dialer is not started.
        int currentRev = WbtUpdater.getMaxUpdateVersion();
        Connection cnx = null;
        int dbVersion = 0;
        try {
            SysProps.TpfInfo ti = SysProps.getInstance().getTpfInfo();
            // Opens its own connection from the SysProps JDBC settings and closes it in finally.
            // Any failure, such as an unreachable database or a missing dbversion table, counts as
            // not current.
            cnx = SQL.openConnection(ti.jdbcDriver, ti.jdbcUri);
            dbVersion = SQL.selectInt(cnx, "SELECT max(version_id) FROM dbversion");
            return (dbVersion == currentRev);
        } catch (Throwable t) {
            return false;
        } finally {
            SQL.closeConnection(cnx);
        }
    }

    private boolean shouldBeStarting() {
        return !flagFileExists("donotstart");
    }

    private boolean shouldBeRestartingAutomatically() {
        return !flagFileExists("norestart");
    }

    private boolean haveAtLeastOneChan() {
        // Reads the wbt_channels count from the license entries. A value of zero or below blocks
        // startup.
        int channelCount = LicEntry.getAttributeValue(
                SysProps.getInstance().getLicenses(),
                "wbt_channels"
                );
        return channelCount>0;
    }

    private boolean flagFileExists(final String filename) {
        try {
                // Only the presence of the file under WEB-INF matters; its contents are never
                // read. getResource returns null when the file is absent, and any error is logged
                // and treated as absent.
                URL donotstart = getCurrentServletContext().getResource("/WEB-INF/" + filename);
                if (donotstart == null) {
                    return false;
                } else {
                    return true;
                }
        } catch (Throwable t) {
            logger.error("Error checking flag file:" + filename, t );
        }
        return false;
    }
    
    public static MetricRegistry getMetricsRegistry() {
        return SharedMetricRegistries.getOrCreate( "WombatDialer" );
    }

}
