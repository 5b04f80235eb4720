/*
 * Buffers call log entries sent as MsgWriteLogAsync messages and writes them to the database in
 * batches over its own JDBC connection. run drains the mailbox into logsToWrite and calls commit
 * no more than about once a second. commit writes each entry as a dimension row in log_d, found
 * again through a cache, plus a fact row in log_f. On a stop request it commits whatever is
 * pending before returning.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.LogDim;
import ch.garlevan.app.wombat.dialer.containers.LogEntry;
import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.messages.MsgWriteLogAsync;
import ch.garlevan.app.wombat.ui.svr.ServletContextTracker;
import ch.garlevan.app.wombat.ui.svr.cfg.SqlHelper;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.TaskProcess;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WombatLoggerProcess extends TaskProcess {

    final static Logger logger = LoggerFactory.getLogger(WombatLoggerProcess.class);

    PID myOwnPid = null;
    MessagingConsole myConsole = null;

    public String jdbcUri = "";
    public String jdbcDriver = "";

    /**
     * Pending entries in arrival order; a failed write leaves an entry at the head of the list
     * while the connection is down, and discards it if the connection still works.
     */
    public List<LogEntry> logsToWrite = new LinkedList<>();
    /**
     * Milliseconds of the last flush check; starting at 0 makes the first check pass at once.
     */
    public long lastCommit = 0;
    /**
     * Opened lazily by assertConnectionUp and reset to null when a probe fails.
     */
    public Connection conn = null;
    /**
     * Minimum milliseconds between flushes; with the 100 ms sleep, writes come about every 1.1 s
     * while entries keep arriving.
     */
    public static final long COMMIT_EVERY = 1000;
    /**
     * Maps each dimension value to its log_d id so repeated dimensions skip the lookup query; keys
     * match by LogDim's equals and hashCode.
     */
    public Map<LogDim, Integer> cache = new HashMap<>();

    
    final MetricRegistry registry = ServletContextTracker.getMetricsRegistry();
    final Timer m_tmr_commit = registry.timer(MetricRegistry.name("wd-log", new String[]{"cycles"}));
    final Meter m_logs_written = registry.meter(MetricRegistry.name("wd-log", new String[]{"n_logs"}));
            
    
    public void run() {
        myOwnPid = getOwnPid();

        logger.info(" Im here as " + getProcessDescription()
            + " (son of " + getParentDescription() + ")");

        myConsole = getConsole();        
        try {
            while (true ) {
                logger.trace("AsyncLogger looping - ");

                Object obj = null;
                Msg msg;
                do {
                    msg = myConsole.receive(myOwnPid, 0);
                    if (msg instanceof MsgPleaseStop) {
                        logger.warn("Shutdown because of " + msg);
                        // Pending entries are written before returning, so a requested stop does
                        // not drop what is still buffered.
                        commit(); // COMMIT before closing!!!!!
                        return;
                    } else if (msg != null) {
                        processMessage(msg);
                    }
                } while (msg != null);

                Timer.Context tCtx = m_tmr_commit.time();
                // lastCommit is reset even when the buffer is empty, so the interval restarts
                // after every check.
                if ((System.currentTimeMillis() - lastCommit) > COMMIT_EVERY) {
                    if (logsToWrite.size() > 0) {
                        commit();
                    }
                    lastCommit = System.currentTimeMillis();
                }
                tCtx.stop();
                
                SbTools.sleep(100);                
            }
        } catch (Throwable thr) {
            logger.error(U.stringifyException(thr));
            throw new IllegalThreadStateException(U.stringifyException(thr));
        }        
    }

    // -------------------------------------------
    
    public void processMessage(Msg m) {
        if (m instanceof MsgWriteLogAsync) {
            MsgWriteLogAsync mwla = (MsgWriteLogAsync) m;
            // The meter counts each entry on arrival, not when it is written.
            for (LogEntry le : mwla.entries) {
                logsToWrite.add(le);
                m_logs_written.mark();
            }
        } else if(m != null) {
            logger.error("Received unknown message: {}", m);
        }
    }
    
    //===================================================

    public void commit() {
        // Opens or probes the connection first; if that fails it has already slept 5 s, and the
        // loop still runs.
        assertConnectionUp();
        long start = System.currentTimeMillis();
        int nCommitted = 0;
        try {
            
            // Entries are always taken from the head and removed only after handling, so a failure
            // escaping the inner catch leaves the current entry first in line for the next commit.
            while (logsToWrite.size() > 0) {
                LogEntry le = logsToWrite.get(0);
                try {
                    int dimensionId = writeDim(le.dim);
                    writeFact(dimensionId, le.fact);
                    nCommitted++;
                } catch (TechException ex) {
                    // If the connection is down this throws and the entry stays queued; otherwise
                    // the entry itself cannot be written and is discarded.
                    SQL.execSql(conn, "SELECT 1");
                    logger.error("Discarding log entry that cannot be written: " + le, ex);
                }
                // Reached after a write and after a discard; for example, entries A and B with A's
                // insert failing on a live connection discard A, write B and leave the list empty.
                logsToWrite.remove(0);
            } 
        } catch (TechException ex) {
            // Reached when the probe throws; nCommitted still reports the entries written before
            // it.
            logger.error("Error committing - should retry", ex);
        } finally {
            long commitTime = System.currentTimeMillis() - start;
            logger.info("Logged " + nCommitted + " entries in " + commitTime + "ms");
        }
    }

    /**
     * Opens the connection when it is null, then probes it with SELECT 1. On failure it closes and
     * clears the connection and sleeps 5 s, which also holds up mailbox reads; no exception
     * escapes, so callers go on in every case.
     */
    private void assertConnectionUp() {
        try {
            // Fist attempt - read
            if (conn == null) {
                logger.warn("Trying to open a new JDBC connection {}", jdbcUri);
                conn = SQL.openConnection(jdbcDriver, jdbcUri);
            }
            SQL.execSql(conn, "SELECT 1");
        } catch(TechException ex) {
            logger.error("Cannot open connection " + jdbcDriver + "/" + jdbcUri, ex);
            SQL.closeConnection(conn);
            conn = null;
            logger.error("Connection was voided - will sleep for a while before retry");
            SbTools.sleep(5000);
        }
    }
    
    /**
     * Returns the log_d id for a dimension: from the cache, else the largest id matching its run,
     * list, trunk, endpoint and campaign ids, else a newly inserted row. A lookup result of 0 or
     * less leads to the insert.
     */
    private int writeDim(LogDim dim) throws TechException {
        
        // Check the cache
        if (cache.containsKey(dim)) {
            return cache.get(dim);
        }
        
        int currentDim;
        // check the DB.
        String sql = "select max(id) from log_d where runId = " 
            + dim.getRunId() + " and listId = " + dim.getListId()
            + " and trunkId = " + dim.getTrunkId()
            + " and epId = " + dim.getEpId()
            + " and campId = " + dim.getCampId();          
        // Only the five ids are compared; astId and the name columns are not, so a row differing
        // only in those is reused.
        currentDim = SQL.selectInt(conn, sql);

        if (currentDim > 0) {
            cache.put(dim, currentDim);
            return currentDim;
        } else {
            SqlHelper sh = new SqlHelper();
            sh.setTable("log_d")
            .addField("listId", dim.getListId())
            .addField("listName", dim.getListName())
            .addField("trunkId", dim.getTrunkId())
            .addField("trunkName", dim.getTrunkName())
            .addField("astId", dim.getAstId())
            .addField("astName", dim.getAstName())
            .addField("epId", dim.getEpId())
            .addField("epName", dim.getEpName())
            .addField("campId", dim.getCampId())
            .addField("campName", dim.getCampName())
            .addField("runId", dim.getRunId())
            .addField("runName", dim.getRunName())
            .addField("runStarted", d2s(dim.getRunStarted()))
            ;
            
            try {
                // The value returned by the insert is converted to int and used as the new id.
                currentDim = U.cint(SQL.insertSql(conn, sh.getInsert(), new LUser()));
                cache.put(dim, currentDim);
            } catch (OptiLockException ex) {
                logger.error("Why?", ex);
                // The id is 0 and nothing is cached, so the fact is written with dimensions 0 and
                // the next entry with this dimension tries the lookup again.
                currentDim = 0;
            }
        }

        return currentDim;
    }

    /**
     * Inserts one log_f row per entry, linked to its dimension by id; dates go through d2s.
     */
    private void writeFact(int dimensionId, LogFact fact) throws TechException {
        SqlHelper sh = new SqlHelper();
        sh.setTable("log_f")
        .addField("dimensions", dimensionId)
        .addField("callId", fact.getCallId())
        .addField("callNumber", fact.getCallNumber())
        .addField("numberDialed", fact.getNumberDialed())
        .addField("attributes", fact.getAttributes())
        .addField("attempted", d2s(fact.getAttempted()))
        .addField("waitPre", fact.getWaitPre())
        .addField("waitAfter", fact.getWaitAfter())
        .addField("talk", fact.getTalk())
        .addField("statusCode", fact.getStatusCode())
        .addField("astChannel", fact.getAstChannel())
        .addField("astUnique", fact.getAstUnique())
        .addField("nRetry", fact.getnRetry())
        .addField("statusExt", fact.getStatusExt())
        .addField("nextRetry", fact.getNextRetry())
        .addField("wombatId", fact.getWombatId())
        .addField("subEp", fact.getSubEp());

        SQL.execSql(conn, sh.getInsert());
    }
        
    private String d2s(Date date) {
        // Formats with the pattern yyyy-MM-dd.HH:mm:ss, a dot between date and time.
        return U.gtData("yyyy-MM-dd.HH:mm:ss", date);
    }        
}
