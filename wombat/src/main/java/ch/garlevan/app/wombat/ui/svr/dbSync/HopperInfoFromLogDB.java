/*
 * Rebuilds HopperInfo records for calls from the log tables, each log_f row joined to its log_d
 * dimension row, so logged calls can be read into the same record type as live ones. The two
 * finders pass a WHERE clause to find_where, which appends it to a fixed SELECT, runs it on a
 * fresh fetcher through the inherited queryDirect and wraps SQLException in TechException. load
 * maps one joined row. Unlike the hop_calls reader, load takes trunk, server and endpoint names
 * straight from the log and applies no security-key check.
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

public class HopperInfoFromLogDB extends ObjectiveFetch<HopperViewPlainMsg.HopperInfo> {

    private static Logger logger = LoggerFactory.getLogger(HopperInfoFromLogDB.class);

    private LUser user = null;

    @Override
    public HopperInfo load(ResultSet rs) throws SQLException {
        HopperInfo msg = new HopperInfo();

        msg.hopperCallId = rs.getInt("wombatid");
        msg.number = rs.getString("numberDialed");
        msg.numberId = rs.getInt("callid");
        // statusCode must hold the exact name of a HopperState constant, or valueOf throws.
        msg.state = HopperState.valueOf(rs.getString("statusCode"));

        msg.trunk = rs.getString("trunkName");
        // The log holds no trunk capacity, so it is fixed at 0.
        msg.trunk_size = 0;
        msg.astServer = rs.getString("astName");
        msg.endpoint = rs.getString("epName");

        msg.campaignRun = rs.getString("campName") + " " + rs.getString("runName");

        msg.astUnique = rs.getString("astUnique");
        msg.astChannel = rs.getString("astChannel");

        msg.nRetry = rs.getInt("nRetry");
        msg.statusExt = rs.getString("statusExt");

        // Timestamps and the bridged channel are not read from the log, so those fields keep
        // whatever HopperInfo sets by default.
        msg.subEp = rs.getString("subEp");

        return msg;
    }

    protected static List<HopperInfo> find_where(Connection conn, LUser user, String where) throws TechException
    {
        String sql =
                "select     callid, numberDialed, statusCode, astChannel, astUnique, " +
                        "    nRetry, statusExt, wombatid, `subEp`, " +
                        "    listId, listName, trunkId, trunkName, astId, astName, " +
                        "    epId, epName, campId, campName, runId, runName " +
                        " from log_f as F join log_d as D on F.dimensions = D.id " +
                where;
        try {
            HopperInfoFromLogDB dbRes = new HopperInfoFromLogDB();
            dbRes.user = user;
            return dbRes.queryDirect(conn, sql );
        } catch (SQLException ex) {
            logger.error("Error querying", ex);
            throw new TechException(ex.toString());
        }
    }

    public static List<HopperInfo> findByWombatId( Connection conn, LUser user, String wombatId ) throws TechException {
        // Matches the log's wombatid column, which load maps to hopperCallId just as the live
        // reader maps hcId.
        return find_where(conn, user, " WHERE wombatid = " + SQL.qq(wombatId) );
    }

    public static List<HopperInfo> findByUniqueId( Connection conn, LUser user, String uniqueId ) throws TechException {
        return find_where(conn, user, " WHERE astUnique = " + SQL.qq(uniqueId) );
    }

} // End of class
