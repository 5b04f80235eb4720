/*
 * Serves an API request that starts or pauses a call list on a campaign's live run, or reports the
 * run's active lists. process dispatches on op. For start and pause, the run id comes from the
 * campaign's live hopper campaign and the list id from the list name, and a MsgListStartStop is
 * sent to the process returned by getPidWombat. The list operation returns JSON built by
 * ListStartStopProcessor.buildActiveLists. Successes and failures of start and pause are written
 * with logSyslogApi, and failures become KO responses with the exception message.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.messages.MsgListStartStop;
import ch.garlevan.app.wombat.ui.shared.msg.api.RunListsApiMsg;
import ch.garlevan.app.wombat.ui.svr.rt.ListStartStopProcessor;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;

public class RunListsApiProcessor extends BaseApiProcessor {

    RunListsApiMsg request = null;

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
        request = (RunListsApiMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {

        String op = this.request.getParm( "op" );

        // op is matched case-insensitively; "start" and "pause" share startStopList and differ
        // only in the boolean flag.
        if ( op.equalsIgnoreCase( "start" ) ) {
            startStopList( request.getParm( "campaign" ), request.getParm( "list" ), true );
        } else if ( op.equalsIgnoreCase( "pause" ) ) {
            startStopList( request.getParm( "campaign" ), request.getParm( "list" ), false );
        } else if ( op.equalsIgnoreCase( "list" ) ) {
            showLists( request.getParm( "campaign" ) );
        } else {
            setResponseKO( "Unknown operation: " + op );
        }
    }

    private void startStopList( String campaign, String list, boolean start ) {
        // With list "A", campaign "C" and start true, the reply reads "List 'A' added on C", and
        // the log entry is "List added".
        String verb = start ? "added" : "paused";
        String msg = "List '" + list + "' " + verb + " on " + campaign;
        try {
            // Arguments are evaluated left to right, so a failed run or list lookup throws before
            // anything is sent and lands in the catch below.
            MsgListStartStop r = MsgListStartStop.build( mc.registerExistingThread( "WD/ThreadSetup" ), getPidWombat(), getRunId( campaign), getListId( list), start);
            mc.send( r );

            logSyslogApi( "List " + verb, campaign, list );
            // OK is reported right after sending; no reply is awaited.
            setResponseOK( msg );
        } catch ( Throwable t ) {
            logSyslogApi( "[ERROR] In "+ msg, campaign, U.stringifyException(t));
            setResponseKO( t.getMessage() );
        }
    }

    private void showLists(String campaignName ) {
        try {
            // Resolves the campaign by name, then its live hopper campaign, and serializes the
            // active lists built from it; any failure goes to the catch below.
            setResponseJsonOK( ListStartStopProcessor.buildActiveLists( fetchLiveHopperCampaign( fetchCampaignByName( campaignName ) ) ) );
        } catch ( Throwable t ) {
            logSyslogApi( "[ERROR] In listing lists for run", campaignName, U.stringifyException(t));
            setResponseKO( t.getMessage() );
        }
    }

    private int getRunId(String campName) {
        // The run id sent is the hop id of the campaign's live hopper campaign.
        return fetchLiveHopperCampaign( fetchCampaignByName( campName ) ).getHopId();
    }

    private int getListId(String listaNome) {
        return fetchExistingCallListByName( listaNome ).getListId();
    }
}
