/*
 * Serves the calls API. process registers a temporary messaging queue, dispatches on the "op"
 * parameter and unregisters the queue when done. "addCall" queues a number on the live hopper of a
 * named campaign and, unless "fireforget" is set, waits for a confirmation. "extStatus" and the
 * attribute operations send a custom event for a call id without waiting for a reply, and
 * "cancelBlackList" sends numbers to revoke from a list and reports the counts found in the reply.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.messages.MsgAddCallToCampaign;
import ch.garlevan.app.wombat.messages.MsgCancelBlacklistedNumbers;
import ch.garlevan.app.wombat.messages.MsgRecdCustomEvt;
import ch.garlevan.app.wombat.ui.shared.msg.api.CallsApiMsg;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.TimeFormat;
import it.garlevan.tpf.U;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallsApiProcessor extends BaseApiProcessor {
    
     CallsApiMsg request = null;

    @Override
    public TpfMsg getResponseMsg() {
        return request;
    }

    @Override
    public ProcessorNeeds getNeeds() {
        return processorWithDbNoSession();
    }

    @Override
    public void setMessage(TpfMsg m) {
        request = (CallsApiMsg) m;
    }

    @Override
    public void process() throws TpfGwtException {
        // The queue is registered before the try, so the finally block removes a queue that
        // exists.
        PID pid = registerTemporaryThread();
        
        try {
            String op       = request.getParm("op");
            String wombatid = request.getParm("wombatid");
            
            if (op.equalsIgnoreCase("addCall")) {
                addCall(pid, request.getParm("campaign"), request.getParm("number"), 
                    request.getParm("attrs"), request.getParm("schedule"), 
                    request.getParm("fireforget"));
            } else if (op.equalsIgnoreCase("extStatus")) {
                // extStatus is sent as a call-status event with the fixed variable name "V".
                sendCustomEvent(pid, 
                    MsgRecdCustomEvt.EvtType.CALLSTATUS, wombatid, "V", request.getParm("status")    
                );
            } else if (op.equalsIgnoreCase("attr")) {
                sendCustomEvent(pid, 
                    MsgRecdCustomEvt.EvtType.ATTRIBUTE, wombatid, request.getParm("attr"), request.getParm("val")    
                );
            } else if (op.equalsIgnoreCase("attrAppend")) {
                sendCustomEvent(pid, 
                    MsgRecdCustomEvt.EvtType.ATTR_APPEND, wombatid, request.getParm("attr"), request.getParm("val")    
                );
            } else if (op.equalsIgnoreCase("attrClear")) {
                // attrClear sends an empty variable and an empty value.
                sendCustomEvent(pid, 
                    MsgRecdCustomEvt.EvtType.ATTR_CLEAR, wombatid, "", ""    
                );
            } else if (op.equalsIgnoreCase("cancelBlackList")) {
                cancelBlackList(pid, request.getParm("list"), request.getParm("numbers"), request.getParm("reason"));
            } else {
                setResponseKO("Unknown operation: " + op);
            }
            
        } catch (Throwable t) {
            // Catches failures the helper methods do not handle themselves, such as a failure
            // while reading the parameters.
            setResponseKO("Error: " + t);
        } finally {
            unregisterTemporayThread(pid);
        }
    }
    
    private void addCall(PID pid, String campaignName, String number, String attrs, String schedule, String fireForget) {
        // Any non-empty "fireforget" value skips waiting for the confirmation.
        boolean completeOperation = fireForget.isEmpty();
        try { 
            String pas = "";
            if (completeOperation) {
                // This processor's PID text is sent with the call only when the call waits for a
                // confirmation.
                pas = pid.toString();
            }
            
            PID w = getPidWombat();
            
            String trimmedNumber = getTrimNumber(number);
            HopperCampaign hc = getHcByCampaignName(campaignName);
            int campaignId = hc.getCampaign().getCampaignId();
            Date sched = getScheduleAfter(schedule);
            Map<String,String> attrmap = getAttributes(attrs);
            
            // The steps before this line throw on an empty number, a missing campaign or live
            // hopper, or an absent Wombat process, and in those cases nothing is sent.
            mc.send(MsgAddCallToCampaign.build(pid, w, campaignId, trimmedNumber, sched, attrmap, pas));

            // Backpressure
            if (completeOperation) {
                long start = System.currentTimeMillis();
                // Waits up to 50 seconds on this request's queue; a timeout is only logged, and
                // the response below still reports success.
                Msg check = mc.receive(pid, 50000 /* 50 sec */);
                long ms = System.currentTimeMillis() - start;
                if (check != null) {
                    logger.info("[Backpressure] Number added in " + ms + " ms");
                } else {
                    logger.severe("Could not add number  - backpressure timeout");
                }
            }
            
            logSyslogApi("Number added", campaignName, number);
            setResponseOK("Number '" + trimmedNumber + "' queued on campaign '" + hc.toString() + "'");
        } catch (Throwable t) {
            logSyslogApi("[ERROR] Number not added", campaignName + "/" + number, 
                    U.stringifyException(t));
            setResponseKO(t.getMessage());
        }
    }
    
    
    /**
     * Parses "k:v" pairs separated by commas: "a:1,b,c:x:y" gives a=1, b=".", c="x:y". A
     * WOMBAT_QUEUED_ON timestamp is added whenever at least one pair is present, and empty items,
     * such as the one in "a:1,,b", are skipped.
     */
    protected static Map<String,String> getAttributes(String attrs) {
        Map<String,String> rv = new HashMap<String,String>();
        if (attrs.isEmpty()) {
            return rv;
        }
        for (String item : attrs.split(",")) {
            if (!item.isEmpty()) {
                String[] k = item.split(":", 2);
                if (k.length==1) {
                    rv.put(k[0], ".");
                } else {
                    rv.put(k[0], k[1]);
                }
            }
        }
        if (!rv.isEmpty()) {
            rv.put("WOMBAT_QUEUED_ON", U.gtData(TimeFormat.DATA_TIMESTAMP, new Date()));
        }
        return rv;
    }

    private Date getScheduleAfter(String s) {
        // A positive number counts as seconds from now, so "30" gives now plus 30000 ms. Otherwise
        // the text is parsed with the pattern yyyy-MM-dd.HH:mm:ss, and a null parse result
        // schedules the call for now.
        if (U.cint(s) > 0) {
            int s2 = U.cint(s);           // seconds
            long ms = System.currentTimeMillis() + (1000L * s2);
            return new Date(ms);
        } else {
            Date d = U.stringToDate(s, "yyyy-MM-dd.HH:mm:ss");
            if (d == null) {
                d = new Date();
            }
            return d;
        }
        
    }
    
    private void sendCustomEvent(PID pid, MsgRecdCustomEvt.EvtType tt, String wid, String var, String val) {
        try {
            PID w = getPidWombat();
            // The call id text is converted with U.cint, and the event is only queued with no
            // reply awaited, so OK means the event was sent, not that it was applied.
            mc.send(MsgRecdCustomEvt.build(pid, w, tt, U.cint(wid), "", var, val));
            setResponseOK("Event " + tt + " queued for WID: " + wid);
        } catch (Throwable t) {
            logSyslogApi("[ERROR] Could not send custom evt", wid, 
                    U.stringifyException(t));
            setResponseKO(t.getMessage());
        }
    }
    
    private void cancelBlackList(PID pid, String blackListName, String numberList, String revokeReason) {
        try {
            PID w = getPidWombat();
            CallList cl = fetchExistingCallListByName(blackListName);
            // Numbers are separated by "|", so "123|456" holds two numbers.
            List<String> numbers = Str.split(numberList, "|");
            mc.send(MsgCancelBlacklistedNumbers.build(pid, w, cl.getListId(), numbers, revokeReason));
            // Blocks up to 50 seconds for the reply; if none arrives, reading its counts fails and
            // the catch block reports KO.
            MsgCancelBlacklistedNumbers q = (MsgCancelBlacklistedNumbers) mc.receive(pid, 50000);
            setResponseOK("Numbers updated: " + q.replyNumbersUpdated + " (N Lists " + q.replyListsFound + " - Numbers found: " + q.replyNumbersFound + ")");
        } catch (Throwable t) {
            logSyslogApi("[ERROR] Could not cancel numbers on list '" + blackListName + "'", "", 
                    U.stringifyException(t));
            setResponseKO(t.getMessage());
        }
    }
    
 
}
