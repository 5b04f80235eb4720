/*
 * Reads the calls of campaign runs from hop_calls into HopperInfo records, joining each to its
 * run, campaign, number record, trunk, endpoint and telephony server. Public finders pass a WHERE
 * clause to find_where, which builds the SELECT, creates a fetcher holding the caller's LUser and
 * runs it through the inherited queryDirect, turning SQLException into TechException. load maps
 * one row. When a user is set, load returns null for rows whose campaign security key the user
 * lacks. Trunk, endpoint and server come through LEFT JOINs, so load substitutes placeholders when
 * they are absent.
 */
package ch.garlevan.app.wombat.ui.svr.dbSync;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg.HopperInfo;
import ch.garlevan.oss.ObjectiveSync.ObjectiveFetch;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HopperInfoDB extends ObjectiveFetch<HopperViewPlainMsg.HopperInfo> {

    private static Logger logger = LoggerFactory.getLogger(HopperInfoDB.class);

    /**
     * Assigned only by find_where on a fresh instance; null skips the key check in load.
     */
    private LUser user = null;

    @Override
    public HopperInfo load(ResultSet rs) throws SQLException {
        if(user != null) {
            String mySec = rs.getString("CAMP_SECKEY");
            if(!user.hasKey(mySec)) return null;
        }

        HopperInfo msg = new HopperInfo();

        msg.hopperCallId = rs.getInt("hcId");
        msg.number = rs.getString("CR_NUMBER");
        msg.numberId = rs.getInt("CR_CALLID");
        msg.state = HopperState.valueOf(rs.getString("state"));

        // getInt returns 0 for SQL NULL, so a call with no trunk yet (or trunk id 0) gets "?" and
        // capacity 0 instead of the null LEFT JOIN columns.
        if (rs.getInt("trunk") > 0) {
            msg.trunk = rs.getString("TK_NAME");
            msg.trunk_size = rs.getInt("TK_CAPACITY");
            msg.astServer = rs.getString("TK_ASTSERVER");
        } else {
            msg.trunk = "?";
            msg.trunk_size = 0;
            msg.astServer = "";
        }

        // The endpoint follows the same rule: with no ep id, "?" is shown as its description.
        if (rs.getInt("ep") > 0) {
            msg.endpoint = rs.getString("EP_DESCRIPTION");
        } else {
            msg.endpoint = "?";
        }

        // String concatenation turns a null name into the text "null"; e.g. campaign "Spring" with
        // no run name gives "Spring null".
        msg.campaignRun = rs.getString("CAMP_NAME") + " " + rs.getString("HOP_NAME");

        // getLong gives 0 when a timestamp column is SQL NULL, so an unset moment reads as 0.
        msg.tst_originate = rs.getLong("tst_originate");
        msg.tst_connect = rs.getLong("tst_connect");
        msg.tst_terminate = rs.getLong("tst_terminate");

        msg.astUnique = rs.getString("astUnique");
        msg.astChannel = rs.getString("astChannel");

        msg.nRetry = rs.getInt("nRetry");
        msg.statusExt = rs.getString("statusExt");

        msg.subEp = rs.getString("subEp");
        msg.bridgedChan = rs.getString("bridgedChannel");

        return msg;
    }

    protected static List<HopperInfo> find_where(Connection conn, LUser user, String where) throws TechException
    {
        String sql = " SELECT   \tHCL.`hopId`, `hcId`, `state`, `cr`, `trunk`, `ep`, `tst_schedule`, `tst_originate`, " +
                "  \t`tst_connect`, `tst_terminate`, `astChannel`, `astUnique`, `nRetry`, `statusExt`, " +
                " \t`tstLastSeen`, `bagId`, `possiblyLost`, HCL.`subEp`, `bridgedChannel`, " +
                " \tcall_records.number as CR_NUMBER, " +
                " \tcall_records.callId as CR_CALLID, " +
                " \ttrunks.name AS TK_NAME, trunks.capacity as TK_CAPACITY,  " +
                " \tastservers.serverDesc as TK_ASTSERVER, " +
                " \tendpoints.type as EP_TYPE, endpoints.channelName AS EP_CHANNEL, " +
                "     endpoints.description AS EP_DESCRIPTION, " +
                " \tcampaigns.name as CAMP_NAME, hopper.hopName as HOP_NAME, " +
                "     campaigns.securityKey as CAMP_SECKEY " +
                " FROM hop_calls HCL " +
                " JOIN hopper ON HCL.hopId = hopper.hopId " +
                " JOIN campaigns ON hopper.campaign = campaigns.campaignId " +
                " LEFT JOIN call_records ON HCL.cr = call_records.callId " +
                " LEFT JOIN trunks ON HCL.trunk = trunks.trunkId " +
                " LEFT JOIN endpoints ON HCL.ep = endpoints.epId " +
                " LEFT JOIN astservers ON trunks.astId = astservers.asteriskId " +
                where;
        // A fresh instance makes the user filter belong to this query only.
        try {
            HopperInfoDB dbRes = new HopperInfoDB();
            dbRes.user = user;
            return dbRes.queryDirect(conn, sql );
        } catch (SQLException ex) {
            logger.error("Error querying", ex);
            throw new TechException(ex.toString());
        }
    }

    public static List<HopperInfo> findAll(Connection conn, LUser user) throws TechException
    {
        // Returns every call except those still waiting in the hopper, i.e. in state IN_HOPPER.
        return find_where(conn, user, " WHERE state != '" + HopperState.IN_HOPPER + "' ");
    }

    /**
     * Looks up a call by its hop_calls id; the id arrives as text and passes through SQL.qq before
     * being appended.
     */
    public static List<HopperInfo> findByWombatId( Connection conn, LUser user, String wombatId ) throws TechException {
        return find_where(conn, user, " WHERE hcId = " + SQL.qq(wombatId) );
    }

    /**
     * Looks up a call by the telephony unique id stored in astUnique, handled the same way as
     * findByWombatId.
     */
    public static List<HopperInfo> findByUniqueId( Connection conn, LUser user, String uniqueId ) throws TechException {
        return find_where(conn, user, " WHERE astUnique = " + SQL.qq(uniqueId) );
    }

} // End of class
