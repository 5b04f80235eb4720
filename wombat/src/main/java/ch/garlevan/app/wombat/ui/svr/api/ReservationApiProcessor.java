/*
 * Relays reservation operations from an API request to the process returned by getPidWombat, using
 * MsgReservation messages, and turns each reply into a text or JSON response. process gets its own
 * PID under a name made from the class name and a random suffix, then looks up the target PID. It
 * dispatches on op to reserve, reservejson, dial or skip, and removes its queue in finally. Each
 * helper sends one message from myself to pidWombat and reads the reply within MSG_WAIT ms. It
 * maps an OK reply, any other reply and no reply to OK, KO with the response name, or KO with a
 * timeout text. The JSON reservation also attaches earlier call log records for the reserved
 * number.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.messages.MsgReservation;
import ch.garlevan.app.wombat.ui.shared.dto.CallLogDto;
import ch.garlevan.app.wombat.ui.shared.dto.CallRecordDto;
import ch.garlevan.app.wombat.ui.shared.dto.LogFactDto;
import ch.garlevan.app.wombat.ui.shared.msg.CallLogDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.ReservationApiMsg;
import ch.garlevan.app.wombat.ui.svr.cfg.CallLogDto_PtoeProcessor;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReservationApiProcessor extends BaseApiProcessor {

    /**
     * Milliseconds each helper waits for a reply; the same value is quoted in the timeout
     * messages.
     */
    public static final int MSG_WAIT = 10000;

    ReservationApiMsg request = null;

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
        request = (ReservationApiMsg) msg;
    }

    /**
     * Per-request state set at the start of process and read by every helper; the helpers must not
     * run before process has set both.
     */
    PID myself = null;
    PID pidWombat = null;

    @Override
    public void process() throws TpfGwtException {
        // If this registration throws, myself stays null and the finally block skips removing a
        // queue.
        myself = mc.registerExistingThreadByName("ReservationApiProcessor." + U.getRandomString(8));
        try {

            pidWombat = getPidWombat();

            String op = request.getParm( "op" );
            String nomeAgente = request.getParm( "agent" );
            String wombatId = request.getParm( "id" );
            String withStatus = request.getParm( "withStatus" );

            // op is matched case-insensitively, so "RESERVE" and "reserve" both select
            // reserveCall; any other value gets an "Unknown operation" KO.
            if ( op.equalsIgnoreCase( "reserve" ) ) {
                reserveCall( nomeAgente );
            } else if (op.equalsIgnoreCase( "reservejson" ) ) {
                reserveCallExtendedJson( nomeAgente );
            } else if ( op.equalsIgnoreCase( "dial" ) ) {
                dialCall( wombatId );
            } else if ( op.equalsIgnoreCase( "skip" ) ) {
                skipCall( wombatId, withStatus );
            } else {
                setResponseKO( "Unknown operation: " + op );
            }
        } catch ( IllegalArgumentException kb ) {
            setResponseKO( "ERROR\nThe dialer process does not seem to be running." );
        } catch ( Throwable t ) {
            setResponseKO("Error: " + U.stringifyException(t));
        } finally {
            if ( myself != null ) {
                mc.removeQueue( myself );
            }
        }
    }

    private void reserveCall( String nomeAgente ) throws InterruptedException {
        // A reservation is requested by agent name alone; the numeric id argument is 0 because no
        // call is chosen yet.
        MsgReservation msg = MsgReservation.build( myself, pidWombat, MsgReservation.Action.RESERVE, nomeAgente, 0  );
        mc.send( msg );
        MsgReservation r = (MsgReservation) mc.receive( myself, MSG_WAIT );
        if ( r != null ) {
            if ( r.actionResponse == MsgReservation.Response.OK ) {
                // Line-based text reply, e.g. "OK\nWOMBATID: 17\nNUMBER: 5551234\nVAR: k=v\n".
                // Input variables are listed before output variables, so a key present in both
                // maps appears twice.
                StringBuilder sb = new StringBuilder();
                sb.append( "OK\n" );
                sb.append( "WOMBATID: " ).append( r.assignedId ).append( "\n" );
                sb.append( "NUMBER: " ).append( r.numberToDial ).append( "\n" );
                for ( String key : r.callVarsIn.keySet() ) {
                    sb.append( "VAR: " ).append( key ).append( "=" ).append( r.callVarsIn.get( key ) ).append( "\n" );
                }
                for ( String key : r.callVarsOut.keySet() ) {
                    sb.append( "VAR: " ).append( key ).append( "=" ).append( r.callVarsOut.get( key ) ).append( "\n" );
                }
                setResponseOK( sb.toString() );
            } else {
                // A non-OK reply is reported only by the name of its response value.
                setResponseKO( "" + r.actionResponse.name() );
            }
        } else {
            setResponseKO( "No reply to RESERVE in " + MSG_WAIT + " ms" );
        }
    }

    private void reserveCallExtendedJson( String nomeAgente ) throws InterruptedException {
        MsgReservation msg = MsgReservation.build( myself, pidWombat, MsgReservation.Action.RESERVE, nomeAgente, 0  );
        mc.send( msg );
        MsgReservation r = (MsgReservation) mc.receive( myself, MSG_WAIT );
        if ( r != null ) {
            if ( r.actionResponse == MsgReservation.Response.OK ) {
                // Same exchange as reserveCall, but the OK reply is returned as an
                // ExtendedReservation serialized to JSON.
                ExtendedReservation ext = ExtendedReservation.build( r );
                // History is looked up by the reply's numberId, not by the assignedId shown as
                // wombatId.
                ext.history = fetchRelatedCalls( r.numberId );
                setResponseJsonOK( ext );
            } else {
                setResponseKO("" + r.actionResponse.name());
            }
        } else {
            setResponseKO( "No reply to RESERVE in " + MSG_WAIT + " ms" );
        }
    }

    /**
     * Builds a CallLogDto filter whose call points to a CallRecordDto with the given id. It runs
     * CallLogDto_PtoeProcessor in FETCH_RECORDS mode on this request's hibSess and returns the
     * records as LogFactDto. Any failure, including a record that cannot be cast, is logged and
     * yields an empty list, so the reservation response is still sent.
     */
    private List<LogFactDto> fetchRelatedCalls( int callId ) {
        CallRecordDto o = new CallRecordDto();
        o.setCallId( callId );
        CallLogDto dep = new CallLogDto();
        dep.setCallId( o );

        CallLogDto_PtoeMsg msg = new CallLogDto_PtoeMsg();
        msg.mode = PtObjectEditorMsg.Mode.FETCH_RECORDS;
        msg.startRecord = 0;
        msg.nRecords = 1000;
        msg.dependentView = dep;
        CallLogDto_PtoeProcessor prc = new CallLogDto_PtoeProcessor();
        // The delegate processor is not given its needs by the framework here, so it reuses this
        // processor's Hibernate session.
        prc.hibSess = hibSess;
        prc.setMessage( msg );
        try {
            return prc.fetchData( "", "", 0, 99999 ).stream().map( e -> (LogFactDto) e ).collect( Collectors.toList() );
        } catch ( Throwable t ) {
            logger.severe( "Could not fetch previous calls for #" + callId + " - " + U.stringifyException(t) );
            return Collections.emptyList();
        }
    }

    private void dialCall( String wombatId ) throws InterruptedException {
        // DIAL identifies the call only by the numeric id parsed from the id parameter; the agent
        // argument is empty.
        MsgReservation msg = MsgReservation.build( myself, pidWombat, MsgReservation.Action.DIAL, "", U.cint(wombatId)  );
        mc.send( msg );
        MsgReservation r = (MsgReservation) mc.receive( myself, MSG_WAIT );
        if ( r != null ) {
            if ( r.actionResponse == MsgReservation.Response.OK ) {
                setResponseOK( "OK" );
            } else {
                setResponseKO("" + r.actionResponse.name());
            }
        } else {
            setResponseKO( "No reply to DIAL in " + MSG_WAIT + " ms" );
        }
    }

    private void skipCall( String wombatId, String withStatus  ) throws InterruptedException {
        // SKIP is built like DIAL, plus the withStatus parameter passed through as given.
        MsgReservation msg = MsgReservation.build( myself, pidWombat, MsgReservation.Action.SKIP, "", U.cint(wombatId), withStatus  );
        mc.send( msg );
        MsgReservation r = (MsgReservation) mc.receive( myself, MSG_WAIT );
        if ( r != null ) {
            if ( r.actionResponse == MsgReservation.Response.OK ) {
                setResponseOK( "OK" );
            } else {
                setResponseKO("" + r.actionResponse.name());
            }
        } else {
            setResponseKO( "No reply to SKIP in " + MSG_WAIT + " ms" );
        }
    }

    /**
     * JSON shape of a successful reservejson reply. Its fields default to empty values until build
     * copies them from the reply.
     */
    public static class ExtendedReservation implements Serializable {
        public MsgReservation.Response response = null;
        public String status = "OK";
        public int wombatId = 0;
        public int callNumberId = 0;
        public String numberToDial = "";
        public String actualNumberToDial = "";
        public int nRetry = 0;
        public Map<String,String> callVarsIn = Collections.EMPTY_MAP;
        public Map<String, String> callVarsOut = Collections.EMPTY_MAP;
        /**
         * Replaced by the caller after build; it stays empty when no history is attached.
         */
        public List<LogFactDto> history = Collections.EMPTY_LIST;

        /**
         * Copies the reply's fields by assignment, so the two maps are the reply's own map
         * objects. status is not touched and keeps "OK".
         */
        public static ExtendedReservation build( MsgReservation r ) {
            ExtendedReservation result = new ExtendedReservation();
            result.response = r.actionResponse;
            result.numberToDial = r.numberToDial;
            result.actualNumberToDial = r.actualNumberToDial;
            result.callVarsIn = r.callVarsIn;
            result.callVarsOut = r.callVarsOut;
            result.callNumberId = r.numberId;
            result.wombatId = r.assignedId;
            result.nRetry = r.nRetry;
            return result;
        }
    }
}
