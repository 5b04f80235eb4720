/*
 * Produces recall statistics for a set of campaign runs: how many logged calls ended in each
 * status, sub-status and retry number. process passes the request's run ids and the request's
 * database connection to computeRecalls. That method runs one grouped SQL query and maps each
 * result row to a counter entry. The results are stored back into the request, which
 * getResponseMessages returns as the reply. getNeeds asks for a logged-in user and a database
 * connection, and computeRecalls relies on that connection.
 */
package ch.garlevan.app.wombat.ui.svr.rep;

import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.CounterTableDTO;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepStatsByRecallMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class RepStatsByRecallProcessor extends WombatHibernateProcessor {
    RepStatsByRecallMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds nds = ProcessorNeeds.buildDefault();
        nds.requiresUserSession = true;
        nds.userMustBeloggedIn = true;
        nds.requiresDbConnection = true;
        return nds;
    }


    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (RepStatsByRecallMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        List<CounterTableDTO> l;
        // Uses the connection requested in getNeeds; without requiresDbConnection it would not be
        // available.
        l = computeRecalls(resourceConsole.dbConnection, request.runsToConsider);
        request.statsOut = l;
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }


    /**
     * Run a SQL query to extract the  values to export.
     */
    public List<CounterTableDTO> computeRecalls(Connection con, List<Integer> runIDs) throws TpfGwtException {
        String q;
        LTitledTable ltt;

        int[] ints = convertListToIntArray(runIDs);

        // The subquery selects the log_d rows for the chosen runs. Grouping by all three columns
        // yields one count per (status, sub-status, retry) combination, ordered so that rows of
        // the same status stay together.
        q = "select statusCode, statusExt, nRetry, count(*) as num\n" +
                " FROM log_f \n" +
                "WHERE dimensions in (\n" +
                "    SELECT id FROM log_d WHERE " + SQL.clauseIn("runId", ints) +
                ")\n" +
                "GROUP BY statusCode, statusExt, nRetry\n" +
                "ORDER BY statusCode, statusExt, nRetry";

        try {
            ltt = SQL.selectLtt(con, q);
            logger.warning("Loading recall stats for campaigns " + runIDs + ": " + ltt.numRows() + " results");
            List<CounterTableDTO> ret = new ArrayList<CounterTableDTO>();
            for (int i = 0; i < ltt.numRows(); i++) {
                CounterTableDTO cnt;
                // Columns are read by name, so they must match the aliases in the query above,
                // including "num" for the count.
                cnt = CounterTableDTO.buildForRecalls(
                        ltt.getS(i, "statusCode"),
                        ltt.getS(i, "statusExt"),
                        ltt.getI(i, "nRetry"),
                        ltt.getI(i, "num"));
                ret.add(cnt);
            }
            return ret;
        } catch (TechException tex) {
            logger.severe("Crashed running " + q + ": \n" + U.stringifyException(tex));
            throw TpfGwtException.raise(SvcStatus.ERROR_DB, "Error processing statistics", q);
        }
    }

    public static int[] convertListToIntArray(List<Integer> ints) {
        // Unboxes each element, for example [3, 7] to {3, 7}. A null list or a null element throws
        // NullPointerException.
        return ints.stream().mapToInt(Integer::intValue).toArray();
    }


}
