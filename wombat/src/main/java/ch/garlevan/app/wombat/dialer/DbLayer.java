/*
 * Wraps one Hibernate session per instance and keeps a transaction open on it between calls. setup
 * stores the JDBC URI that openHibernateConnection later uses to get a session and begin a
 * transaction. Each forceHibernateCommit commits, detaches queued objects and begins the next
 * transaction, while closeHibernateConnection rolls back whatever is uncommitted. Campaign ids to
 * reload, log facts to save and log entries to send are collected in lists and handled in batches
 * by the matching force or push methods, which then empty those lists. Durations of the Hibernate
 * calls are recorded in named timers of the shared metric registry.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.LogDim;
import ch.garlevan.app.wombat.dialer.containers.LogEntry;
import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.messages.MsgWriteLogAsync;
import ch.garlevan.app.wombat.tools.SrvTools;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.enums.WbtSyslogEnum;
import ch.garlevan.app.wombat.ui.svr.ServletContextTracker;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.transaction.db.json.GarlevanJsonSerializer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database handler for the whole Hopper
 */
public class DbLayer {

    static final Logger logger = LoggerFactory.getLogger(DbLayer.class);

    /**
     * All six timers below are registered on this registry under names of the form
     * wombat.hibernate.<operation>.
     */
    final MetricRegistry registry = ServletContextTracker.getMetricsRegistry();

    final Timer m_tmr_flush     = registry.timer(MetricRegistry.name("wombat", "hibernate", "flush"));
    final Timer m_tmr_commit    = registry.timer(MetricRegistry.name("wombat", "hibernate", "commit"));
    final Timer m_tmr_evict     = registry.timer(MetricRegistry.name("wombat", "hibernate", "evict"));
    final Timer m_tmr_refresh   = registry.timer(MetricRegistry.name("wombat", "hibernate", "refresh"));
    final Timer m_tmr_openconn  = registry.timer(MetricRegistry.name("wombat", "hibernate", "openconnection"));
    final Timer m_tmr_save      = registry.timer(MetricRegistry.name("wombat", "hibernate", "save"));

    /**
     * Null until openHibernateConnection or buildForTest sets it, and null again after
     * closeHibernateConnection.
     */
    Session hibernate_hs = null;

    /**
     * Wall-clock milliseconds of the latest commit, compared against COMMIT_INTERVAL by
     * commitOnTimeout.
     */
    long lastCommit = 0l;
    final long COMMIT_INTERVAL = -1l;

    private String jdbcDriver = "";
    private String jdbcURI = "";

    /**
     * Objects to detach from the session right after the next commit, filled by saveOnHibernate
     * and evictAfterNextCommit.
     */
    List<Object> evictAfterCommit = new ArrayList<>(100);

    List<Integer> hopCampIdsToReload = new ArrayList<>();

    /**
     * Dimension cache handed to LogFact.build; it is cleared on every open and close so its
     * entries never outlive the session that loaded them.
     */
    LogDim.ExpirableHibernateCache dimCache = new LogDim.ExpirableHibernateCache(100);

    List<LogFact> batchWriteLogs = new ArrayList<>();

    List<LogEntry> asyncLogs = new ArrayList<>();

    public void setup(String driver, String url) {
        // Reconfiguring is refused while a session exists; closeHibernateConnection resets the
        // session to null, which allows setup again.
        if (hibernate_hs!=null) {
            throw new IllegalArgumentException("Cannot reinit DbLayer on existig session");
        }
        jdbcDriver = driver;
        jdbcURI = url;
    }

    public Session hibernate_hs() {
        return hibernate_hs;
    }

    /**
     * The session is injected directly, with no setup call and no transaction begun.
     */
    public static DbLayer buildForTest(Session s) {
        DbLayer dbl = new DbLayer();
        dbl.hibernate_hs = s;
        return dbl;
    }

    public Connection getJdbcConnection() {
        // This is the JDBC connection the session itself uses. The CONNECTION_ID query only logs
        // its id, and a failure there is logged without stopping the connection from being
        // returned.
        Connection c = hibernate_hs.connection();
        try {
            String rc = SQL.selectScalare(c, "SELECT CONNECTION_ID()");
            logger.warn("Current direct JDBC connection {} has connection_id={}", c, rc);
        } catch (TechException e) {
            logger.error("Could not get connection_id", e);
        }

        return c;

    }

    public void openHibernateConnection() throws HibernateException {
        Timer.Context ctx = m_tmr_openconn.time();
        // The session factory is looked up by jdbcURI, so setup must run first.
        hibernate_hs = WombatHibUtils.getSessionFactoryForJdbc(jdbcURI).openSession();
        // Sanity check on the connection
        Connection c = hibernate_hs.connection();
        try {
            if (c.isClosed()) {
                logger.info("\uD83D\uDC94 Current Connection is closed");
                hibernate_hs.close();
                // Drop the session factory so that it gets rebuilt from scratch
                WombatHibUtils.killSessionFactoryForJdbc(jdbcURI);

                throw new IllegalArgumentException("Connection was non-working - aborting");
            }
        } catch (Throwable t) {
            logger.error("\uD83D\uDC94 Crashed trying to determine if connection open", t);
            throw new IllegalArgumentException("Connection cannot be checked - aborting");
        }

        // Reached only when the check passed, so the timer records only successful opens.
        ctx.stop();

        beginTransaction();

        dimCache.clear();
    }

    public void closeHibernateConnection() {
        if (hibernate_hs!=null) {
            Transaction tx = hibernate_hs.getTransaction();
            try {
                if (tx!=null && tx.isActive()) {
                    tx.rollback();
                }
            } catch (Throwable e) {
                logger.error("Cannot rollback Hibernate transaction ....\n"
                    + U.stringifyException(e)
                );
            }
        }
        try {
            if (hibernate_hs!=null && hibernate_hs.isOpen()) {
                hibernate_hs.close();
            }
        } catch (HibernateException e) {
            logger.error("Cannot close Hibernate Session ....\n"
                + U.stringifyException(e)
            );
        }

        hibernate_hs = null;
        dimCache.clear();
    }

    public void saveOnHibernate(Object o, boolean evictImmediately) {
        Timer.Context ctx = m_tmr_save.time();
        // Saving only schedules the insert; it reaches the database on the next flush or commit.
        hibernate_hs.save(o);
        // Despite the flag name, eviction is not immediate: the object is detached only after the
        // next forceHibernateCommit.
        if (evictImmediately) {
            evictAfterCommit.add(o);
        }
        ctx.stop();
    }

    private void beginTransaction() {
        hibernate_hs.beginTransaction();
    }

    public void forceHibernateCommit() {
        Timer.Context ctx = m_tmr_commit.time();
        if (hibernate_hs != null) {
            hibernate_hs.getTransaction().commit();
        }
        ctx.stop();
        // Set even when there is no session, which resets the interval used by commitOnTimeout.
        lastCommit = System.currentTimeMillis();

        if (hibernate_hs!=null) {
            ctx = m_tmr_evict.time();
            if (evictAfterCommit.size() > 0) {
                // Eviction runs only after the commit, so the objects are written before they
                // leave the session.
                for (Object o : evictAfterCommit) {
                    hibernate_hs.evict(o);
                }
                evictAfterCommit.clear();
            }
            ctx.stop();
        }

        // A new transaction is begun at once so the session always has an active one for the next
        // save.
        beginTransaction();
    }

    public void commitOnTimeout() {
        Timer.Context ctx = m_tmr_flush.time();
        // Flushing sends pending SQL inside the still-open transaction, whether or not a commit
        // follows.
        hibernate_hs.flush();
        ctx.stop();
        // With COMMIT_INTERVAL at -1, an elapsed time of 0 ms already exceeds it, so each call
        // commits unless the clock has gone backwards.
        if (System.currentTimeMillis() - lastCommit > COMMIT_INTERVAL) {
            forceHibernateCommit();
        }
    }

    /**
     * This forces hopper campaigns to be reloaded.
     * The id(s) are pushed in a list by "reloadHopCampaignNextCycle";
     * each one is reloaded after a commit, then the list is cleared.
     */
    public void forceReloadHopCampaigns() {
        for (Integer id : hopCampIdsToReload) {
            // Each id gets its own commit before its refresh: three queued ids mean three commits,
            // an empty list means none, and duplicates are refreshed twice.
            forceHibernateCommit();
            deepRefreshCampaignByHcId(id);
        }
        hopCampIdsToReload.clear();
    }

    public void evictAfterNextCommit(Object o) {
        evictAfterCommit.add(o);
    }

    public void reloadHopCampaignNextCycle(int id) {
        // Ids of zero or below are ignored.
        if (id > 0) {
            hopCampIdsToReload.add(id);
        }
    }

    public Campaign deepRefreshCampaignById(int c_id) {
        Timer.Context ctx = m_tmr_refresh.time();
        Campaign toRet = SrvTools.deepRefreshCampaignById(hibernate_hs, c_id);
        ctx.stop();
        return toRet;
    }

    public HopperCampaign deepRefreshCampaignByHcId(int hc_id) {
        Timer.Context ctx = m_tmr_refresh.time();
        HopperCampaign toRet = SrvTools.deepRefreshCampaignByHcId(hibernate_hs, hc_id);
        ctx.stop();
        return toRet;
    }

    public LogFact buildLogFact(HopperCall hopperCall, HopperCampaign hopperCampaign) {
        LogFact logFact = LogFact.build(hopperCall, hopperCampaign, hibernate_hs, dimCache);
        // Only queued here; nothing is saved until pushLogsToHibernate runs.
        batchWriteLogs.add(logFact);
        return logFact;
    }

    public void pushLogsToHibernate() {
        if (batchWriteLogs.size()>0) {
            for (LogFact lf : batchWriteLogs) {
                // Each fact is queued for eviction so that it leaves the session after the next
                // commit; this method does not commit.
                saveOnHibernate(lf, true);
            }
            batchWriteLogs.clear();
        }
    }

    public void buildAsyncLogEntry(HopperCall hopperCall, HopperCampaign hopperCampaign, int limitVar) {
        LogEntry le = LogFact.build(hopperCall, hopperCampaign, limitVar);
        asyncLogs.add(le);
    }

    public void pushLogsAsync(final MessagingConsole bus, PID me) {
        if (asyncLogs.size()>0) {
            // The receiver is found by its description on the bus each time the logs are pushed.
            PID logger = bus.findByDescription("WD/WOMBAT_LOGGER");
            if (logger != null) {
                // All queued entries go out in a single message.
                bus.send(MsgWriteLogAsync.build(me, logger, asyncLogs));
            } else {
                try {
                    // When no logger process is found, the entries survive only as JSON text in
                    // the error log.
                    DbLayer.logger.error("*** Logger unavailable: DATA LOST ***!! " + GarlevanJsonSerializer.toJson(asyncLogs) + " !!****");
                } catch (Throwable t) {
                    DbLayer.logger.error("*** Logger unavailable: DATA LOST + Serialization issue: ", t);
                }
            }
            // The list is emptied on both branches, so entries are never retried.
            asyncLogs.clear();
        }
    }

    public void logSyslog(String num, String msg) {
        // Uses this instance's JDBC URI and always tags the row with the WBT_BRAIN action.
        LogSyslog.log(jdbcURI, WbtSyslogEnum.WBT_BRAIN, num, msg);
    }

}
