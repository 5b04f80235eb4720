/*
 * Handles real-time campaign control from the UI: it starts, pauses, resumes, removes or reloads a
 * campaign run by sending a control message to the dialer process. It then answers with the
 * current campaign list and the dialer's own status. Both processes are looked up on the shared
 * MessagingConsole. This thread registers under a fixed name so that the status reply can be
 * received on it. A status request goes out before the database is read, so the reply can arrive
 * while campaign info is fetched; receive then waits at most two seconds. The static builder of
 * status rows is also used by the active-campaigns report.
 */
package ch.garlevan.app.wombat.ui.svr.rt;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.messages.MsgCampaignRunCtrl;
import ch.garlevan.app.wombat.messages.MsgWombatStatus;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg;
import ch.garlevan.app.wombat.ui.svr.dbSync.CampaignStatusInfoDB;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import it.garlevan.tpf.U;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HopperCampaignProcessor extends WombatHibernateProcessor {
    private final static Logger logger = LoggerFactory.getLogger(HopperCampaignProcessor.class);

    MessagingConsole console = MessagingConsole.getConsole();
    HopperCampaignMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();


    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds nds = ProcessorNeeds.buildDefault();
        nds.requiresUserSession = true;
        nds.userMustBeloggedIn = true;
        return nds;
    }

    @Override
    public void assertSecurityContext(ControllerType controllerType) throws Exception {
        doAssertSecurityKey(controllerType, WbtKey.RT.key);
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (HopperCampaignMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // Registers the current thread so that it has a PID to send from, and to receive the
        // status reply on.
        PID wdPid = console.registerExistingThreadByName("WD/ThreadSetup");
        // Looked up by description; the result may be null, and the status request below is then
        // skipped.
        PID wombat = console.findByDescription("WD/WOMBAT");

        switch (request.action) {
            case START_CAMPAIGN:
                // Starting uses the campaign id directly; every other action resolves a specific
                // run through getHopCampId.
                console.send(MsgCampaignRunCtrl.buildStart(wdPid, wombat, request.campaignId));
                break;

            case PAUSE_HOPCAMPAIGN:
                console.send(MsgCampaignRunCtrl.buildPause(wdPid, wombat, getHopCampId(request.campaignId, request.hopcampId)));
                break;

            case UNPAUSE_HOPCAMPAIGN:
                console.send(MsgCampaignRunCtrl.buildUnpause(wdPid, wombat, getHopCampId(request.campaignId, request.hopcampId)));
                break;

            case REMOVE_HOPCAMPAIGN:
                console.send(MsgCampaignRunCtrl.buildRemove(wdPid, wombat, getHopCampId(request.campaignId, request.hopcampId)));
                break;

            case RELOAD_HOPCAMPAIGN:
                console.send(MsgCampaignRunCtrl.buildReload(wdPid, wombat, getHopCampId(request.campaignId, request.hopcampId)));
                break;

            case NONE:
                logger.info("Action NONE for {} id: {} panel: {}", request, request.requestId, request.toPanel);
                break;

            default:
                logger.error("Unhandled action: {} for {} id: {} panel: {}", request.action, request, request.requestId, request.toPanel);
        }

        if ( wombat != null ) {
            console.send(MsgWombatStatus.buildRequest(wdPid, wombat));
        }

        // Prepare responses
        request.campaigns = fetchCampaignInfo();

        // Get Wombat feedback (max wait 2 seconds)
        request.wombatInfo = null;
        Msg m = null;
        try {
            // Waits up to 2000 ms. Any message that is not a MsgWombatStatus, including a null
            // result, leaves wombatInfo null.
            m = console.receive(wdPid, 2000);
            if ( m instanceof MsgWombatStatus) {
                MsgWombatStatus ms = (MsgWombatStatus) m;
                request.wombatInfo = ms.wombatInfo;
            }
        } catch (InterruptedException e) {
            logger.error("You should never see this", e);
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }

        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    /**
     * If the hopcampaign Id is not provided, the only active run of the
     * campaign is looked up.
     */
    private int getHopCampId(int campaignId, int hopcampId) throws TpfGwtException {
        try {
            if (hopcampId > 0) {
                // The value was provided
                return hopcampId;
            } else {
                // The value is -1, (or <=0, but you shouldnt pass a number less than one anyway)
                List<HopperCampaignMsg.CampaignStatusInfo> lst
                        = CampaignStatusInfoDB.findAllActiveRUnsForCampaign(resourceConsole.dbConnection, resourceConsole.getLUser(), campaignId);
                if (lst.size() == 1) {
                    return lst.get(0).hoppercampId;
                } else {
                    throw new IllegalArgumentException("No or many hopcampaign with ID = " + campaignId);
                }
            }
        } catch (SQLException e) {
            throw TpfGwtException.raise(SvcStatus.ERROR_DB, e.toString(), U.stringifyException(e));
        }
    }

    /**
     * Summary info on the campaigns
     */
    private List<HopperCampaignMsg.CampaignStatusInfo> fetchCampaignInfo() throws TpfGwtException {
        try {
            // Loads campaign rows filtered by the current user; SQL errors are turned into
            // ERROR_DB.
            return CampaignStatusInfoDB.findAllLiveClosed15d(resourceConsole.dbConnection, resourceConsole.getLUser());
        } catch (SQLException e) {
            throw TpfGwtException.raise(SvcStatus.ERROR_DB, e.toString(), U.stringifyException(e));
        }
    }

    public static HopperCampaignMsg.CampaignStatusInfo buildcampaignStatusInfo(HopperCampaign hcc) {
        HopperCampaignMsg.CampaignStatusInfo csi = new HopperCampaignMsg.CampaignStatusInfo();
        Campaign cc = hcc.getCampaign();
        csi.campaignId = cc.getCampaignId();
        csi.hoppercampId = hcc.getHopId();
        csi.name = cc.getName();
        // startedAt is filled from the run's hop name, not from a date.
        csi.startedAt = hcc.getHopName();
        csi.priority = cc.getPriority();
        csi.state = hcc.getRunMode();

        csi.n_calls_attempted = hcc.getTotalAttemptedCalls();
        csi.n_calls_completed = hcc.getTotalCallsCompleted();
        csi.n_est_remaining_calls = hcc.getEstimatedRemainingCalls();
        csi.n_open_retries = hcc.getEstimatedRetrySize();

        csi.timeDow = cc.getTimeDow();
        csi.timeStartHr = cc.getTimeStartHr();
        csi.timeEndHr = cc.getTimeEndHr();

        // noOfCallListActive indexes the campaign's call lists. With 2 lists, index 1 gives the
        // second list's name, and index 2 or higher gives "?".
        if (hcc.getNoOfCallListActive() >= cc.getCl_list().size()) {
            csi.listName = "?";
        } else {
            csi.listName = cc.getCl_list().get(hcc.getNoOfCallListActive()).getCl().getName();
        }
        csi.listPos = hcc.getIdOfLastCallRecord();
        csi.secondsSinceStarted = getSecondsSince(hcc.getCreatedOn(), hcc.getCompletedOn());
        return csi;
    }

    /**
     * Returns the run's elapsed whole seconds. It is 0 without a creation date. A missing
     * completion date means "now", and negative spans are clipped to 0. For example, 90,500 ms
     * gives 90.
     */
    private static int getSecondsSince(Date createdOn, Date completedOn) {
        if (createdOn == null) return 0;
        if (completedOn == null) completedOn = new Date();
        long s = (completedOn.getTime() - createdOn.getTime()) / 1000;
        if (s < 0) s = 0;
        return (int) s;
    }
}
