/*
 * Turns hopper call state changes into QueueMetrics-style queue log messages and holds them in a
 * buffer until they are flushed. logIfNeeded checks the campaign's logging mode and the call's
 * trunk, resolves the PID of the trunk's Asterisk server, and passes the campaign's queue name and
 * variables to qlogStateMachine. qlogStateMachine picks the verbs for the call's current state,
 * and logQLog appends each message to msgToSend. flushMessageList sends everything buffered and
 * then empties the buffer, so messages pile up across calls until it runs.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampCall;
import ch.garlevan.app.wombat.messages.MsgWriteQLog;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignLogging;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QLogTracker {
    static final Logger logger = LoggerFactory.getLogger(QLogTracker.class);

    /**
     * Buffer shared by logQLog, getLogList and flushMessageList; it only shrinks when
     * flushMessageList clears it.
     */
    List<MsgWriteQLog> msgToSend = new ArrayList<>();

    /**
     * Returns the live buffer rather than a copy, so anything a caller adds or removes changes
     * what will be flushed.
     */
    public List<MsgWriteQLog> getLogList() {
        return msgToSend;
    }

    public void logIfNeeded(HopperState oldState, WombatStateTracker st, HopperCampCall hcc) {
        Campaign camp = hcc.hopperCampaign.getCampaign();
        CampaignLogging l = camp.getAddlLogging();
        HopperCall hc = hcc.hopperCall;
        // A call without a trunk queues nothing, even when the mode is QM_COMPATIBLE, because the
        // origin PID comes from the trunk's server.
        if (l == CampaignLogging.QM_COMPATIBLE && hc.getTrunk() != null) {
            PID pid = st.getPidForAstServer(hc.getTrunk().getAstSrv());
            String qmName = camp.getQmLoggingName();
            String qmVars = camp.getLoggingQmVars();
            qlogStateMachine(oldState, hc, pid, qmName, qmVars);
        }
    }

    /**
     * Queues QueueMetrics-compatible log entries for the current state of the call.
     * Nothing is logged if the state did not change, unless the call is in the REQUESTED state.
     */
    public void qlogStateMachine(HopperState prev, HopperCall hc, PID origin, String qmNC, String qmVars) {
        // Calling twice with prev and current both REQUESTED queues the TAG, input attribute and
        // CALLOUTBOUND entries twice.
        if (prev != hc.getState() || hc.getState() == HopperState.REQUESTED) {
            String s_hcId = WbtId.build(hc.getHcId()).asLoggingEntry();
            String s_qmNC = qmNC;
            String ccid = "NONE";
            EndPoint ep = hc.getEp();
            if (ep != null) {
                // The call id is extension@context, for example 201@sales, or NONE when there is
                // no endpoint.
                ccid = ep.getExtension() + "@" + ep.getContext();
            }
            // A non-empty sub-endpoint replaces whatever the endpoint produced.
            if (hc.getSubEp().length() > 0) {
                ccid = hc.getSubEp();
            }

            // Parsed from the campaign variables; it decides which attribute names are logged and
            // the info code each one gets.
            QLogAttributes qla = new QLogAttributes(qmVars);

            switch (hc.getState()) {
                case REQUESTED:
                    // First event. There is a TAG QUEUE
                    String qname = hc.getCr().getListId() != null ? hc.getCr().getListId().getName() : "";
                    logQLog(origin, s_hcId, ccid, s_qmNC, MsgWriteQLog.Verbs.INFO, "TAG", qname, "");
                    logAttributes(hc, qla, true, /* input attributes */ origin, s_hcId, ccid, s_qmNC);
                    logQLog(origin, s_hcId, ccid, s_qmNC, MsgWriteQLog.Verbs.CALLOUTBOUND, "", hc.getCr().getNumber(), "");
                    break;

                case CONNECTED:
                    logQLog(origin, s_hcId, ccid, s_qmNC, MsgWriteQLog.Verbs.CONNECT, "", "", "");
                    break;

                case TERMINATED:
                    String statusExtended = hc.getStatusExt();
                    // CALLSTATUS is written only when an extended status exists; COMPLETEAGENT is
                    // always written.
                    if (statusExtended.length() > 0) {
                        logQLog(origin, s_hcId, ccid, s_qmNC, MsgWriteQLog.Verbs.CALLSTATUS, statusExtended, "", "");
                    }
                    logAttributes(hc, qla, false, /* end call attributes */  origin, s_hcId, ccid, s_qmNC);
                    logQLog(origin, s_hcId, ccid, s_qmNC, MsgWriteQLog.Verbs.COMPLETEAGENT, "", "", "");
                    break;

                // Each listed result state queues one ABANDON, and states absent from this switch
                // queue nothing.
                case RS_AGENT:
                case RS_BUSY:
                case RS_ERROR:
                case RS_NOANSWER:
                case RS_LOST:
                case RS_REJECTED:
                case RS_NOAGENT:
                case RS_NUMBER:
                    // same behaviour for all failure states
                    logQLog(origin, s_hcId, ccid, s_qmNC, MsgWriteQLog.Verbs.ABANDON, "", "", "");
                    break;

            }
        }

    }

    /**
     * Logs an attribute only when its direction matches in, its name is defined in qla and its
     * value is non-empty; each match becomes an INFO entry coded by qla.infoType.
     */
    private void logAttributes(HopperCall hc, QLogAttributes qla, boolean in, PID origin, String hcId, String ccid, String queueName) {
        List<CallRecordAttribute> attrs = hc.getCr().getAttributes();
        for (CallRecordAttribute cra : attrs) {
            if (cra.getIsInput() == in) { // only pass attributes of the requested direction
                String key = cra.getAttrName();
                String value = cra.getAttrValue();
                if (qla.isDefined(key) && !value.isEmpty()) {
                    String code = qla.infoType(key);
                    logQLog(origin, hcId, ccid, queueName, MsgWriteQLog.Verbs.INFO, code, key, value);
                }
            }
        }
    }

    private void logQLog(
            PID origin,
            String hcId,
            String ccid,
            String qname,
            MsgWriteQLog.Verbs a,
            String code,
            String ra1,
            String ra2) {
        // Only code, ra1 and ra2 are normalized; the call id, ccid and queue name pass through
        // unchanged.
        MsgWriteQLog msg = MsgWriteQLog.build(
                null,
                origin,
                hcId,
                a,
                qname,
                ccid,
                normalizeVariable(code),
                normalizeVariable(ra1),
                normalizeVariable(ra2),
                ""
        );

        getLogList().add(msg);
    }


    public void flushMessageList(MessagingConsole mc, PID destPid) {
        for (MsgCustom m : getLogList()) {
            // Each message gets destPid as its sender before sending.
            m.setFromPid(destPid);
            mc.send(m);
        }
        getLogList().clear();
    }

    private String normalizeVariable(String s) {
        // Newlines and pipes become underscores so a value cannot split a pipe-separated queue log
        // line, for example a|b plus newline c gives a_b_c.
        return s.replace('\n', '_').replace('|', '_');
    }

}
