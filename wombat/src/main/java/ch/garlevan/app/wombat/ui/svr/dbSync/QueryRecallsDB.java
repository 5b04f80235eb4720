/*
 * Builds a recall summary for each open campaign run: its id and names, how many of its calls sit
 * in each hopper state, and how many retries are due soon versus later. findAll builds the WHERE
 * clause and calls find_where. find_where fetches one RecallCampaignQuery per run via load, then
 * runs improveRecord on each, which issues two further grouped queries per run. loadStates fills
 * the per-state counts and their total. loadRecalls splits campaigns_retries by a due-time
 * threshold given in seconds.
 */
package ch.garlevan.app.wombat.ui.svr.dbSync;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.svr.api.QueryRecallsProcessor;
import ch.garlevan.app.wombat.ui.svr.api.QueryRecallsProcessor.RecallCampaignQuery;
import ch.garlevan.oss.ObjectiveSync.ObjectiveFetch;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryRecallsDB extends ObjectiveFetch<QueryRecallsProcessor.RecallCampaignQuery> {

    private static Logger logger = LoggerFactory.getLogger(QueryRecallsDB.class);

    private LUser user = null;

    @Override
    public RecallCampaignQuery load(ResultSet rs) throws SQLException {

        // Only the identifying fields come from this row; the counts are filled in afterwards by
        // improveRecord.
        RecallCampaignQuery msg = new RecallCampaignQuery();
        msg.setRunId( rs.getInt("hopId"));
        msg.setRunName( rs.getString("hopName"));
        msg.setCampaignName( rs.getString("name"));

        return msg;
    }

    protected static List<RecallCampaignQuery> find_where(Connection conn, LUser user, int seconds, String where) throws TechException
    {
        String sql =
                " select hopId, hopName, `name` " +
                        "   from hopper H " +
                        "   join campaigns C on H.campaign = C.campaignId " +
                        where;
        try {
            QueryRecallsDB dbRes = new QueryRecallsDB();
            dbRes.user = user;
            List<RecallCampaignQuery> records = dbRes.queryDirect(conn, sql );
            // Each run costs two extra queries, so the total work grows with the number of open
            // runs.
            for( RecallCampaignQuery r : records ) {
                improveRecord(conn, r, seconds);
            }
            return records;
        } catch (SQLException ex) {
            logger.error("Error querying", ex);
            throw new TechException(ex.toString());
        }
    }

    private static void improveRecord(Connection conn, RecallCampaignQuery r, int seconds) throws TechException
    {
        loadStates( conn, r );
        loadRecalls( conn, r, seconds );
    }

    private static void loadStates( Connection conn, RecallCampaignQuery r ) throws TechException
    {
        String sql =
                "select state, count(*) " +
                  "  from hop_calls " +
                 " where hopId = " + r.getRunId() + " " +
                   " group by state";

        // One row is returned per state present for the run, so states with no calls are absent
        // from the map rather than mapped to 0.
        LTable t = SQL.selectLt(conn, sql);

        Map<HopperState, Integer> callsByState = new HashMap<HopperState, Integer>();
        int tot = 0;
        for( int i = 0; i<t.numRows(); i++ ) {
            String hstate = t.getS(i, 0);
            int nrec = t.getI(i, 1);
            // An unknown state string makes valueOf throw IllegalArgumentException, which is
            // unchecked and so passes through find_where's SQLException handler.
            callsByState.put(HopperState.valueOf(hstate), nrec);
            // The total spans all states; e.g. counts 3 and 5 give a two-entry map and
            // callsInHopper 8.
            tot += nrec;
        }
        r.setCallsByState( callsByState );
        r.setCallsInHopper( tot );
    }

    /**
     * Splits the pending retries of a run into those due within the given
     * number of seconds and those scheduled later.
     */
    private static void loadRecalls( Connection conn, RecallCampaignQuery r, int seconds ) throws TechException
    {
        // MySQL evaluates this comparison to 1 when a retry is scheduled more than the given
        // seconds from now and to 0 otherwise, so grouping on it yields one row per outcome, plus
        // a NULL group for null scheduleAfter.
        String faroff = "(scheduleAfter> DATE_ADD( NOW(), INTERVAL " + seconds + "  SECOND) )";

        String sql =
                 "select " + faroff + " AS FAROFF, count(*) AS C" +
                "   from campaigns_retries " +
                 "   where hopId = " + r.getRunId() +
                " group by "+faroff
                +" order by "+faroff;

        LTable t = SQL.selectLt(conn, sql);

        int soon = 0, later=0;

        for( int i = 0; i<t.numRows(); i++ ) {
            int farOff = t.getI(i, 0);
            int reCount = t.getI(i, 1);

            switch (farOff) {
                // e.g. with seconds 300, four retries due within five minutes and six due later
                // give soon 4, later 6 and reschedules 10.
                case 0: soon = reCount; break;
                case 1: later = reCount; break;
                // Any other value is logged and ignored, so it counts toward neither total.
                default: logger.error("Unknown mode " + farOff + " - skipping ");
            }
        }
        r.setReschedules( soon+later );
        r.setReschedulingSoon( soon );
        r.setReschedulingLater( later );
    }

    public static List<RecallCampaignQuery> findAll(Connection conn, LUser user, String filterName, int seconds) throws TechException
    {
        String name = "";
        // A blank or whitespace-only filter adds no name condition; a null filter throws
        // NullPointerException at trim.
        if( !filterName.trim().isEmpty() ) {
            // The % wildcards on both sides make the filter match any campaign name that contains
            // it.
            name = " AND `name` LIKE '%" + SQL.quoteString(filterName) + "%' ";
        }

        // Only runs not in a closed mode (COMPLETED, REMOVE, ERROR) are summarised.
        String whereFilter =
                " WHERE runMode NOT IN (" +
                "'" +  RunModeHopperCampaign.COMPLETED + "'," +
                "'" +  RunModeHopperCampaign.REMOVE + "'," +
                "'" +  RunModeHopperCampaign.ERROR + "'" +
                "  )  "+ name;

        return find_where(conn, user, seconds, whereFilter);
    }

} // End of class
