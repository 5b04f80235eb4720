/*
 * Produces report rows for a set of campaign runs by aggregating the call log. Each row covers one
 * combination of campaign, trunk, server, status and extended status, with its call count and
 * summed wait and talk times. findDataForRuns builds the grouped query from the run ids and runs
 * it on a fresh fetcher through the inherited queryDirect; load maps each aggregated row. Failures
 * are logged and re-raised as TpfGwtException with status ERROR_DB.
 */
package ch.garlevan.app.wombat.ui.svr.dbSync;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepStatsByRunMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepStatsByRunMsg.StatsByCampaignAndStatus;
import ch.garlevan.oss.ObjectiveSync.ObjectiveFetch;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsByCampaignAndStatusDB extends ObjectiveFetch<RepStatsByRunMsg.StatsByCampaignAndStatus> {

    private static Logger logger = LoggerFactory.getLogger(StatsByCampaignAndStatusDB.class);

    @Override
    public StatsByCampaignAndStatus load(ResultSet rs) throws SQLException {

        RepStatsByRunMsg.StatsByCampaignAndStatus msg = new RepStatsByRunMsg.StatsByCampaignAndStatus();

        msg.gbCampaignId = rs.getInt("campId");
        msg.gbState = HopperState.valueOf(rs.getString("statusCode"));
        msg.gbStateExt = rs.getString("statusExt");
        // Server and trunk names joined by a space form one grouping label, e.g. "srv1 trunkA".
        msg.gbTrunk = rs.getString("astName") + " " + rs.getString("trunkName");

        msg.nCalls = rs.getInt("num");
        // The sums are divided by 1000 in SQL before being read; e.g. waitPre values 1500 and 2500
        // sum to 4000 and give 4.
        msg.totWaitPre = rs.getInt("swp");
        msg.totWaitAfter = rs.getInt("swa");
        msg.totTalk = rs.getInt("st");

        return msg;
    }

    public static List<StatsByCampaignAndStatus> findDataForRuns( Connection db, List<Integer> runIds ) throws TpfGwtException
    {
        // An empty list skips the database entirely, since an empty "IN ()" is not valid SQL.
        if ( !runIds.isEmpty() ) {
            String strIds = TU.intListToStr(runIds);
            String sql =
                    " select campId, trunkName, astName, statusCode, statusExt, " +
                            "        count(*) as num, " +
                            " \t \t sum(waitPre)/1000 as swp, " +
                            " \t\t sum(waitAfter)/1000 as swa, " +
                            " \t\t sum(talk)/1000 as st " +
                            "    from log_d D " +
                            "    join log_f F on D.id = F.dimensions " +
                            "   where runId IN (" + strIds + ") " +
                            "   group by campId, trunkName, astName, statusCode, statusExt ";
            try {
                return new StatsByCampaignAndStatusDB().queryDirect(db, sql);
            } catch (SQLException ex) {
                logger.error("Error querying", ex);
                // The SQL text goes into the exception, so the caller can see which query failed.
                throw TpfGwtException.raise(SvcStatus.ERROR_DB, "Error processing statistics", sql );
            }

        }

        // This is the shared immutable empty list from Collections, so callers cannot add to the
        // result.
        return Collections.EMPTY_LIST;
    }


} // End of class
