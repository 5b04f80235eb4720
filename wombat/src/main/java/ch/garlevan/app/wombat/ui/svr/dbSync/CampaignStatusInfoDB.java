/*
 * Reads campaign runs (hopper rows joined to their campaign) into CampaignStatusInfo records for
 * status display. The static finders pass a WHERE/ORDER BY tail to findAllWhere, which appends it
 * to a fixed SELECT, creates a fresh fetcher carrying the caller's LUser and runs the query
 * through the inherited queryDirect. load, the ObjectiveFetch override, maps one ResultSet row.
 * When a user is set, load first checks the campaign's security key and returns null for rows the
 * user holds no key for. modesClosed is shared by the finder that separates open runs from
 * recently closed ones.
 */
package ch.garlevan.app.wombat.ui.svr.dbSync;

import ch.garlevan.app.wombat.ui.shared.enums.PredictiveModel;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg.CampaignStatusInfo;
import ch.garlevan.oss.ObjectiveSync.ObjectiveFetch;

import it.garlevan.tpf.common.containers.LUser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CampaignStatusInfoDB extends ObjectiveFetch<CampaignStatusInfo> {

    /**
     * Set only by findAllWhere on its own fresh instance; null means load does no per-row key
     * check.
     */
    private LUser user = null;
    /**
     * Single-quoted, comma-separated string forms of the three closed run modes, ready to drop
     * inside an SQL IN (...) list.
     */
    static String modesClosed = 
                "'" + RunModeHopperCampaign.COMPLETED + "', " +
                "'" + RunModeHopperCampaign.REMOVE + "', " +
                "'" + RunModeHopperCampaign.ERROR + "' " ;

    @Override
    public CampaignStatusInfo load(ResultSet rs) throws SQLException {
        // The security check runs before any other field is read, so a rejected row costs only one
        // column read.
        if (user != null) {
            String mySec = rs.getString("securityKey");
            if (!user.hasKey(mySec) ) {
                return null;
            }
        }

        CampaignStatusInfo msg = new CampaignStatusInfo();

        msg.campaignId = rs.getInt("campaignId");
        msg.hoppercampId = rs.getInt("hopId");
        msg.name = rs.getString("name");
        msg.startedAt = rs.getString("hopName");
        msg.priority = rs.getInt("priority");

        String mode = rs.getString("runMode");
        // valueOf throws IllegalArgumentException if the stored text is not the exact name of a
        // RunModeHopperCampaign constant, and NullPointerException if the column is null.
        msg.state = RunModeHopperCampaign.valueOf(mode);

        msg.n_calls_attempted = rs.getInt("totalAttemptedCalls");
        msg.n_calls_completed = rs.getInt("totalCallsCompleted");
        msg.n_est_remaining_calls = rs.getInt("estimatedRemainingCalls");
        msg.n_open_retries = rs.getInt("estimatedRetrySize");

        msg.listName = "#" + rs.getString("noOfCallListActive");
        msg.listPos = rs.getInt("idOfLastCallRecord");

        // Elapsed run time runs from created to completed, or to the current time while completed
        // is still null.
        msg.secondsSinceStarted = getSecondsSince(rs.getTimestamp("created"), rs.getTimestamp("completed") );

        msg.timeDow = rs.getString("t_dow");
        msg.timeStartHr = rs.getString("t_starthr");
        msg.timeEndHr = rs.getString("t_endhr");
        msg.boostFactor = rs.getDouble("boost_factor");

        String pm = rs.getString("predictive_model");
        // The same exact-name rule applies as for runMode: the column must hold a PredictiveModel
        // constant name.
        msg.predictiveModel = PredictiveModel.valueOf(pm);

        return msg;
    }


    /**
     * Seconds elapsed between the two dates; a missing end date counts as now.
     */
    private static int getSecondsSince(Date timestamp, Date timestamp1) {

        // With no start time there is no elapsed time, so 0 is returned rather than failing.
        if( timestamp == null ) return 0;
        if (timestamp1 == null) timestamp1 = new Date();
        // Whole seconds, e.g. 90500 ms difference / 1000 = 90.
        long seconds = (timestamp1.getTime() - timestamp.getTime()) / 1000;
        // An end before the start gives a negative span, which is clamped to 0; e.g. start
        // 10:00:05 and end 10:00:00 give -5 and then 0.
        if (seconds < 0) return 0;
        return (int) seconds;

    }

    private static List<CampaignStatusInfo> findAllWhere( Connection db, LUser user, String where ) throws SQLException {
        String sql = " SELECT H.hopId, H.hopName, H.runMode, " +
                    "         H.idOfLastCallRecord, H.noOfCallListActive, " +
                    "        H.erc AS estimatedRemainingCalls, " +
                    "        H.ertr as estimatedRetrySize, " +
                    "        H.tac as totalAttemptedCalls, " +
                    "        H.tcc as totalCallsCompleted, " +
                    "        H.created, H.completed, H.last_call, " +
                    "        C.campaignId, C.name, C.priority, C.securityKey, " +
                    "        C.t_starthr, C.t_endhr, C.t_dow, " +
                    "        H.predictive_model, H.boost_factor " +
                 " FROM hopper H " +
                 " JOIN campaigns C on H.campaign = C.campaignId " +
                 where;
        // The user filter is instance state, so a new instance per call keeps one caller's filter
        // from applying to another's query.
        CampaignStatusInfoDB fi = new CampaignStatusInfoDB();
        fi.user = user;
        return fi.queryDirect(db, sql);
    }

    /**
     * Returns every run not in a closed mode, plus closed runs created within the last 15 days
     * (MySQL DATE_ADD on NOW()), newest first.
     */
    public static List<CampaignStatusInfo> findAllLiveClosed15d( Connection db, LUser user ) throws SQLException {
        return findAllWhere(db, user,
                    " WHERE ( H.runMode NOT IN (" + modesClosed + ")) " +
                    "    OR ( H.runMode  IN (" + modesClosed + ") " +
                    "     AND H.created > DATE_ADD( NOW(), INTERVAL -15 DAY ) ) " +
                    " ORDER BY H.created DESC");
    }

    public static List<CampaignStatusInfo> findAllActiveRUnsForCampaign( Connection db, LUser user, int hopCampId ) throws SQLException {
        // Filters on campaign id alone, with no run-mode condition, so closed runs of that
        // campaign are included; the int is written as a quoted literal.
        return findAllWhere(db, user, "WHERE C.campaignId = '" + hopCampId + "' ");
    }


} // End of class
