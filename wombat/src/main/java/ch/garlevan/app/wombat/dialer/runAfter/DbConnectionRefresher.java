/*
 * Periodic keep-alive that runs a native SQL SELECT NOW() through the Hibernate session and times
 * it. Slow queries are always logged as warnings, and fast ones are logged at info, except that at
 * most once an hour a fast run is also logged at warning level so it stays visible.
 */
package ch.garlevan.app.wombat.dialer.runAfter;

import ch.garlevan.app.wombat.dialer.DebugDump;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;

import java.util.List;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbConnectionRefresher extends RunAfterSomeTime implements DebugDump {

    private Logger logger = LoggerFactory.getLogger(DbConnectionRefresher.class);


    public static final int RUN_EVERY_MS = 1000*66; // 66 sec
    public static final long VISIBLE_LOG_EVERY = 1000*60*60; // 60 min


    long   nIterationsRun = 0;
    long   timeOfLastCheck = 0;
    /**
     * Starts at construction time, so the first hourly warning for a fast run comes no sooner than
     * 60 minutes after startup.
     */
    long   timeOfLastVisibleLog;



    public DbConnectionRefresher() {
        logger.info("Starting Refresher");
        timeOfLastVisibleLog = System.currentTimeMillis();
    }




    @Override
    public void run(Session s) {

        nIterationsRun++;

        long millisStart = System.currentTimeMillis();


        // Be careful to use PURE SQL to test database connection
        Object theDate = s.createSQLQuery("SELECT NOW()").uniqueResult();

        timeOfLastCheck = System.currentTimeMillis();
        long millisWhenFinished = timeOfLastCheck;

        // Time spent on the query alone, in milliseconds.
        long ms_diff = millisWhenFinished - millisStart;
        long ms_diff_visible = millisWhenFinished - timeOfLastVisibleLog;


        // Anything over 20 ms is reported as slow, e.g. a 35 ms query; slow runs do not reset the
        // hourly timer.
        if (ms_diff>20) {
            logger.warn("[Slow Run] Keepalive query run in {} ms - Local time '{}' - iter. # {}",ms_diff, theDate,nIterationsRun);
        } else {
            // Print visible log ONLY if more than VISIBLE_LOG_EVERY milliseconds from last visible log.
            if (ms_diff_visible>VISIBLE_LOG_EVERY ) {
                // VISIBLE_LOG_EVERY is 3,600,000 ms, so this branch fires on the first fast run
                // more than an hour after the last visible log.
                logger.warn("(Keep-alive query run in {} ms - Local time '{}' - iter. # {}",ms_diff, theDate,nIterationsRun);
                timeOfLastVisibleLog = timeOfLastCheck;
            } else {
                logger.info("Keepalive query run in {} ms - Local time '{}'",ms_diff, theDate);
            }
        }
    }


    @Override
    public List<DebugItem> dump() {
        return DebugDumper.dumpSingleItem(this.getClass().getName(), debugInfo());
    }
}
