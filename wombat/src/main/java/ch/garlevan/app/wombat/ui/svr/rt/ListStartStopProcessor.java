/*
 * Starts or stops one call list inside a hopper campaign and returns that campaign's refreshed
 * list state. The framework calls setMessage, then process, then getResponseMessages. process
 * sends a start or stop message to the process described as "WD/WOMBAT" and writes an audit row.
 * It then fills the same request object with the campaign and run names, the attached lists and
 * the visible lists still unattached.
 */
package ch.garlevan.app.wombat.ui.svr.rt;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.HopperList;
import ch.garlevan.app.wombat.messages.MsgListStartStop;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.ListStartStopMsg;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srvHib.containers.LHSysLog;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Start/stop a single list inside a specific campaign queue.
 */
public class ListStartStopProcessor extends WombatHibernateProcessor {

    MessagingConsole console = MessagingConsole.getConsole();
    /**
     * Set by setMessage and read by process. It is also the only message getResponseMessages
     * returns, so every result is written into this object.
     */
    ListStartStopMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        pn.userMustBeloggedIn = true;
        return pn;
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        this.request = (ListStartStopMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        
        // The current thread is registered under "WD/ThreadSetup" so it can be the sender of the
        // message, and "WD/WOMBAT" is looked up as its receiver.
        PID brain = console.registerExistingThreadByName("WD/ThreadSetup");
        PID wombat = console.findByDescription("WD/WOMBAT");

        HopperCampaign hopCamp = (HopperCampaign) hibSess.get(HopperCampaign.class, request.hopCampId);
        // Only START and STOP send anything. Any other action skips straight to rebuilding the
        // response.
        switch (request.action) {
            case START:
                MsgListStartStop startStop = MsgListStartStop.build(brain, wombat, request.hopCampId, request.listId, true);
                console.send(startStop);
                syslog("List started", request.listId, request.hopCampId);
                // This pause delays the re-read of the campaign's lists below by 1.5 seconds after
                // the message is sent.
                SbTools.sleep(1500);
                break;
            case STOP:
                console.send(MsgListStartStop.build(brain, wombat, request.hopCampId, request.listId, false));
                syslog("List stopped", request.listId, request.hopCampId);
                SbTools.sleep(1500);
                break;
        }

        request.campName = hopCamp.getCampaign().getName();
        request.runName = hopCamp.getHopName();
        request.activeLists = buildActiveLists(hopCamp);
        // Possible lists are derived from the active lists just built, so this must follow the
        // activeLists assignment.
        request.possibleLists = buildPossibleLists(request.activeLists);
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;            
    }

    /**
     * Builds one entry per list attached to the campaign, carrying its id, name, high-water mark
     * and enabled and finished flags.
     */
    public static List<ListStartStopMsg.ActiveList> buildActiveLists(HopperCampaign hc) {
        List<ListStartStopMsg.ActiveList> avail = new ArrayList<ListStartStopMsg.ActiveList> ();
        for (HopperList hl : hc.getLists()) {
            avail.add(ListStartStopMsg.ActiveList.build(hl.getList().getListId(),
                    hl.getList().getName(), hl.getHighWaterMark(), hl.isEnabled(), hl.isFinished()));
        }
        return avail;
    }

    private List<ListStartStopMsg.PossibleList> buildPossibleLists(List<ListStartStopMsg.ActiveList> list) {
        List<Integer> ids = new ArrayList<Integer> ();
        // The -1 seed keeps the IN clause non-empty when the campaign has no lists. Without it,
        // Hibernate would be given an empty collection.
        ids.add(-1);
        for (ListStartStopMsg.ActiveList al : list) {
            ids.add(al.listId);
        }

        // Selects lists that are not hidden and not already attached, sorted by name.
        Criteria cr = hibSess.createCriteria(CallList.class);
        cr.add(Restrictions.and(
                Restrictions.eq("isHidden", false),
                Restrictions.not(Restrictions.in("listId", ids))
                ));
        cr.addOrder(Order.asc("name"));
        List<CallList> lists = cr.list();

        List<ListStartStopMsg.PossibleList> out = new ArrayList<ListStartStopMsg.PossibleList>();
        for (CallList cl : lists) {                     
            out.add(ListStartStopMsg.PossibleList.build(cl.getListId(), cl.getName()));
        }      
        return out;
    }
    
    /**
     * Looks up the list name and a "campaign / run" label through direct SQL, then records them.
     * Any exception is logged and swallowed, so a logging failure never aborts the start or stop.
     */
    private void syslog(String msg, int listId, int hopCampId) {
        try {
            
            String slistname = SQL.selectScalare(resourceConsole.dbConnection, 
                    "SELECT name FROM call_lists WHERE listId = " + listId);

            String slocation = SQL.selectScalare(resourceConsole.dbConnection,
                    "SELECT CONCAT(   C.`name`, \" / \", H.hopName )\n"
                    + " FROM hopper H\n"
                    + " JOIN campaigns C on H.`campaign` = C.`campaignId`\n"
                    + " WHERE H.`hopId` =" + hopCampId);
            
            logSyslogBrain(resourceConsole.getLUser(), msg, slistname, slocation);
            
        } catch (Exception e) {
            logger.severe("Could not write syslog - ignoring" + U.stringifyException(e));
        }               
    }

    
    /**
     * Records who acted, with "?" when there is no user, and writes an LHSysLog row with the fixed
     * action code 10001.
     */
    public void logSyslogBrain(LUser u, String msg, 
            String slistname, String slocation) {
        String sUser = "?";
        if (u != null) {
            sUser = u.getLogin();
        }

        // The text becomes msg followed by " (from <login>)", for example "List started (from ?)"
        // when no user is known.
        msg = Str.str(msg, " (from ", sUser, ")");

        // Without a Hibernate session nothing is saved and no error is raised.
        if (hibSess != null) {
            LHSysLog sl = new LHSysLog();
            sl.setSys_dt_creazione(new Date());
            sl.setSession("...");
            sl.setAction(10001);
            sl.setText1(shorten(msg));
            sl.setText2(shorten(slistname));
            sl.setText3(shorten(slocation));

            hibSess.save(sl);
        }
    }

    /**
     * Applied to all three text fields before saving, with bounds 0 and 200.
     */
    private String shorten(String src) {
        return Str.sub(src, 0, 200);
    }

}
