/*
 * Serves a JSON API request that reports, for each run of a campaign, counts of calls in the
 * hopper, calls by hopper state and reschedules. setMessage stores the incoming message, and
 * process reads the campaign and late_reschedule parameters from it. process then passes both,
 * with the console's database connection, to QueryRecallsDB.findAll and wraps the returned rows
 * and the threshold in a RecallQueryResponse sent back as JSON. getResponseMsg hands back the same
 * request object, so setMessage must run before process and getResponseMsg.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.msg.api.QueryRecallsMsg;
import ch.garlevan.app.wombat.ui.svr.dbSync.QueryRecallsDB;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryRecallsProcessor extends BaseJsonApiProcessor {

    private static final Logger logger = LoggerFactory.getLogger( QueryRecallsProcessor.class );

    /**
     * Set only by setMessage and read by both process and getResponseMsg; the response message is
     * this same object, not a new one.
     */
    QueryRecallsMsg request = null;

    @Override
    public TpfMsg getResponseMsg() {
        return request;
    }

    @Override
    public ProcessorNeeds getNeeds() {
        return processorWithDbNoSession();
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (QueryRecallsMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // The campaign name is lowercased and trimmed before it reaches findAll, so " Sales " and
        // "sales" select the same runs.
        String campaign = request.getParm( "campaign" ).toLowerCase().trim();
        int min_delay_sec = U.cint( request.getParm( "late_reschedule" ) );
        // Whenever late_reschedule yields 0, the threshold falls back to 300 seconds, matching the
        // default in RecallQueryResponse; late_reschedule=120 keeps 120, and non-zero values,
        // negatives included, pass through unchanged.
        if ( 0 == min_delay_sec )
            min_delay_sec = 300;

        // The connection belongs to resourceConsole and is neither opened nor closed here;
        // localUser is passed to findAll as null.
        Connection localConn = resourceConsole.dbConnection;
        LUser localUser = null;

        try
        {
            RecallQueryResponse response = new RecallQueryResponse();
            // The threshold used for the query is echoed in the response, so the client sees the
            // value actually applied, including the 300 fallback.
            response.setReschedule_late_limit_sec( min_delay_sec );
            response.setRuns( QueryRecallsDB.findAll( localConn, localUser, campaign, min_delay_sec ) );
            setResponseJsonOK( response );
        }
        catch ( TechException te )
        {
            // A TechException from the query becomes a TpfGwtException with ERROR status, carrying
            // the exception text and its stringified form.
            throw TpfGwtException.raise( SvcStatus.ERROR, te.toString(), U.stringifyException( te ) );
        }
    }


    /**
     * JSON body of the response; runs starts as an empty list and the threshold as 300 until
     * process sets both.
     */
    public static class RecallQueryResponse {

        private List<RecallCampaignQuery> runs = new ArrayList<>();
        private int reschedule_late_limit_sec = 300;

        public List<RecallCampaignQuery> getRuns() {
            return runs;
        }

        public void setRuns(List<RecallCampaignQuery> runs) {
            this.runs = runs;
        }

        public int getReschedule_late_limit_sec() {
            return reschedule_late_limit_sec;
        }

        public void setReschedule_late_limit_sec(int reschedule_late_limit_sec) {
            this.reschedule_late_limit_sec = reschedule_late_limit_sec;
        }
    }

    /**
     * One row of the runs list as returned by findAll, identifying a run by campaign name, run
     * name and run id. Unset fields serialize as empty strings, zeros or an empty map.
     * callsByState counts calls per HopperState, and the three reschedule fields are counts filled
     * in by the query.
     */
    public static class RecallCampaignQuery {

        private String campaignName = "";
        private String runName = "";
        private int runId = 0;
        private int callsInHopper = 0;
        private Map<HopperState, Integer> callsByState = new HashMap<>();
        private int reschedules = 0;
        private int reschedulingSoon = 0;
        private int reschedulingLater = 0;

        public String getCampaignName() {
            return campaignName;
        }

        public void setCampaignName(String campaignName) {
            this.campaignName = campaignName;
        }

        public String getRunName() {
            return runName;
        }

        public void setRunName(String runName) {
            this.runName = runName;
        }

        public int getRunId() {
            return runId;
        }

        public void setRunId(int runId) {
            this.runId = runId;
        }

        public int getCallsInHopper() {
            return callsInHopper;
        }

        public void setCallsInHopper(int callsInHopper) {
            this.callsInHopper = callsInHopper;
        }

        public Map<HopperState, Integer> getCallsByState() {
            return callsByState;
        }

        public void setCallsByState(Map<HopperState, Integer> callsByState) {
            this.callsByState = callsByState;
        }

        public int getReschedules() {
            return reschedules;
        }

        public void setReschedules(int reschedules) {
            this.reschedules = reschedules;
        }

        public int getReschedulingSoon() {
            return reschedulingSoon;
        }

        public void setReschedulingSoon(int reschedulingSoon) {
            this.reschedulingSoon = reschedulingSoon;
        }

        public int getReschedulingLater() {
            return reschedulingLater;
        }

        public void setReschedulingLater(int reschedulingLater) {
            this.reschedulingLater = reschedulingLater;
        }
    }
}
