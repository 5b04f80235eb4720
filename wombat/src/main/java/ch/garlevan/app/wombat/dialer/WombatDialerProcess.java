package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignRetry;
import ch.garlevan.app.wombat.dialer.containers.HopperAstServer;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.RescheduleMatch;
import ch.garlevan.app.wombat.dialer.containers.RescheduleRule;
import ch.garlevan.app.wombat.dialer.containers.dspActs.AddListDisposition;
import ch.garlevan.app.wombat.dialer.containers.dspActs.DispositionAction;
import ch.garlevan.app.wombat.dialer.containers.dspActs.RescheduleDisposition;
import ch.garlevan.app.wombat.dialer.containers.dspActs.ThreadDispositionAction;
import ch.garlevan.app.wombat.dialer.runAfter.AsteriskUpdater;
import ch.garlevan.app.wombat.dialer.runAfter.CheckActiveCalls;
import ch.garlevan.app.wombat.dialer.runAfter.CheckActiveEndpoints;
import ch.garlevan.app.wombat.dialer.runAfter.DbConnectionRefresher;
import ch.garlevan.app.wombat.dialer.runAfter.RunAfterSomeTime;
import ch.garlevan.app.wombat.dialer.runAfter.UnreserveCalls;
import ch.garlevan.app.wombat.messages.MsgAddCallToCampaign;
import ch.garlevan.app.wombat.messages.MsgCrashProcess;
import ch.garlevan.app.wombat.messages.MsgDialExtension;
import ch.garlevan.app.wombat.messages.MsgHttpRequest;
import ch.garlevan.app.wombat.messages.MsgPing;
import ch.garlevan.app.wombat.messages.MsgRecdCustomEvt;
import ch.garlevan.app.wombat.messages.MsgReverseDialExtension;
import ch.garlevan.app.wombat.messages.MsgWriteQLog;
import ch.garlevan.app.wombat.messages.MsgWriteQlogForClosedCalls;
import ch.garlevan.app.wombat.messages.Msg_Controller;
import ch.garlevan.app.wombat.messages.Msg_StateTracker;
import ch.garlevan.app.wombat.messages.autorun.UpdateExtStatusOnClosedCallMsg;
import ch.garlevan.app.wombat.tools.SrvTools;
import ch.garlevan.app.wombat.tools.SysProps;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.enums.AmdMode;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignLogging;
import ch.garlevan.app.wombat.ui.shared.enums.DialerState;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;
import ch.garlevan.app.wombat.ui.svr.ServletContextTracker;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.TaskProcess;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;
import ch.garlevan.oss.slicedbread.messages.error.MsgErrProcessDied;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import static com.codahale.metrics.MetricRegistry.name;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The Wombat dialler process:
 *   - any outside interaction can ONLY happen through a message;
 *   - during a message processing cycle, no external interaction can happen.
 *   
 * Any UI interaction and operator admin is delegated to the controller,
 * in order to isolate all DB interactions.
 * All operations on a database can and must only be done in a main loop to avoid concurrency issues.
 * 
 * 
 *  When acting, the brain can:
 *     1) Indicate a number to dial.
 *       The Wombat code takes care of handling numbers when needed (not now, DB saving, etc).
 *
 */
public class WombatDialerProcess extends TaskProcess {
	final static Logger logger = LoggerFactory.getLogger(WombatDialerProcess.class);

	final MetricRegistry registry = ServletContextTracker.getMetricsRegistry();

	// Timers for evaluation of the run loop time
	// Transversal timers which will be started at one pace, and stopped at another.
	final Timer m_tmr_msgin = registry.timer(name("wombat","all","msg-in"));
	final Timer m_tmr_brain = registry.timer(name("wombat","all","brain"));
	final Timer m_tmr_runafter = registry.timer(name("wombat","all","runafter"));

	// Timers for the brain run
	final Timer m_tmr_br_brain = registry.timer(name("wombat","brain","brain"));
	final Timer m_tmr_br_calls = registry.timer(name("wombat","brain","calls"));
	final Timer m_tmr_br_runs = registry.timer(name("wombat","brain","runs"));
	final Timer m_tmr_br_resch = registry.timer(name("wombat","brain","reschedule"));

	// Timers for the Hopper Refill
	final Timer m_tmr_refill_retry = registry.timer(name("wombat","refill","retry"));
	final Timer m_tmr_refill_new = registry.timer(name("wombat","refill","new"));
	final Timer m_tmr_blacklist = registry.timer(name("wombat","refill","blacklist"));

	// Here we have the thin layer objects.
	// Each will have a specific role :
	public final WombatStateTracker stateTracker = new WombatStateTracker();
	public final WombatController controller = new WombatController();
	public final DbLayer db = new DbLayer();
	public final DialerStats stats = new DialerStats();
	
	// The brains are assigned only when needed
	private WombatBrain brains = null;



	// In our message console we can add whoever needed.
	public MessagingConsole myConsole = null;
	PID myOwnPid = null;		// My own PID

	// List of things which we need to run from time to time
	List<RunAfterSomeTime> lPeriodici = new ArrayList<>();


	// DB Connection and info
	public String jdbcDriver = "";
	public String jdbcURI = "";


    // Max time I can spend, in ms, inside a console-processing loop
    // If this is exceeded, we need to proceed to heavier operations.
    public static final long MAX_CONSOLE_PROCESSING_MS = 1000;

    // How many ms to sleep after each iteration.
    public static final int PAUSE_AFTER_EACH_ITERATION = SysProps.getWdCorePause();

    /**
     * The core of the logic.
     */
	public void run() {
		// Init the dialler
		initEnvironment();
		initDelayedObjects();

		try {
			// Each pass drains messages, runs the brain and the periodic tasks; the loop exits
			// only when an iteration reports a shutdown request.
			while (true) {
				logger.trace("Wombat Looping - State " + stats.state);
				boolean shutdown = runIteration();
				if (shutdown) {
					return;
				}
				SbTools.sleep(PAUSE_AFTER_EACH_ITERATION);
			}
		} catch (Throwable ouch) {
			db.logSyslog("Crashed", WombatHibUtils.shorterTrace(ouch));
			logger.error("Crash in run loop", ouch);
			decommissionAllServers();
			db.closeHibernateConnection();
			throw new IllegalThreadStateException(ouch.toString());
		}
	}


	////////////////////////////////////////////////////////////////////
	//
	// Init the delayed objects
	//
	// Since we have to run something from time to time, maybe those are the best place
	// to add this new logic.
	// Remember: anything here must be NON BLOCKING, otherwise it will block the core!
	//
	public void initDelayedObjects() {
		initDelayedObject(new DbConnectionRefresher(), 66000);
		initDelayedObject(new CheckActiveCalls(), 5000);
		initDelayedObject(new CheckActiveEndpoints(), 30000);
		initDelayedObject(new AsteriskUpdater(), 1000);
		initDelayedObject(new UnreserveCalls(), 10000);
	}


	private void initDelayedObject(RunAfterSomeTime run, int delay) {
		// The delay is in ms; the DB refresher runs every 66 s, active calls every 5 s, endpoints
		// every 30 s, the Asterisk update every 1 s, unreserving every 10 s.
		run.startDelayed(delay);
		// The console and PID are copied from initEnvironment, so this must run after it or the
		// tasks get nulls.
		run.console = myConsole;
		run.stateTracker = stateTracker;
		run.pMyself = myOwnPid;

		lPeriodici.add(run);
	}

	
    // -----------------------------------------------------------
    // Init the environment - runs only once. 
    // -----------------------------------------------------------
	public  void initEnvironment() throws IllegalArgumentException {
		myOwnPid = getOwnPid();
		logger.info(" Im here as " + getProcessDescription() + " (son of " + getParentDescription() + ")");
		myConsole = this.getConsole();
		stats.dialer_start = System.currentTimeMillis();
	}

	// -----------------------------------------------------------
	// Run iteration
	// -----------------------------------------------------------
	public boolean runIteration() throws Exception {
		Timer.Context tc = m_tmr_msgin.time();

		// Process all commands
		Msg m = null;
		long tmrMsgInStart = System.currentTimeMillis();
		boolean cont = true;
		do {
			// A wait of 0 makes the receive non-blocking; a null result means the queue is empty
			// and ends the drain loop.
			m = myConsole.receive(myOwnPid, 0);
			if (m instanceof MsgPleaseStop) {
				logger.warn("Shutdown because of " + m);
				// Log the shutdown:
				db.logSyslog("Shutdown ", "");
				// On a stop request pending data is committed before the servers are released and
				// the connection closed, and the loop does not continue.
				db.forceHibernateCommit();
				decommissionAllServers();
				db.closeHibernateConnection();
				return true;
			} else {
			  	// Count the received message
			  	if (m!=null) stats.msgReceived++;
			  	// A null message is still passed on, so boot states advance even when no message
			  	// arrives.
			  	processMessage(m);
			}

			// Let's leave this loop if we spent too much time in it.
            // This must be verified InSIDE the loop, otherwise we never escape the beast.
			cont = ((System.currentTimeMillis() - tmrMsgInStart) < MAX_CONSOLE_PROCESSING_MS);
		} while (m!=null && cont);

		// Check if we might have something stuck in the queue
    // If so, raise a note.
		if (!cont) {
			logger.error("Iteration could not drain incoming message queue");			
		}

		tc.stop();

		// Run the Brain of the beast
		Timer.Context tc1 = m_tmr_brain.time();
		processWombatBrain();
		tc1.stop();

		Timer.Context tc2 = m_tmr_runafter.time();
		for (RunAfterSomeTime rar : lPeriodici) {
			rar.runIfNecessary(db.hibernate_hs());
		}
		tc2.stop();


		
		// Refresh all HopCampaigns
		db.forceReloadHopCampaigns();
		
		// Update the Stats
		stats.updateCycle();
		return false;
	}


	////////////////////////////////////////////////////////////////////
	//
	// MESSAGE HANDLING
	//
	////////////////////////////////////////////////////////////////////


	// ---------------------------------------------------------------
	// Process the message
	// ---------------------------------------------------------------
	private void processMessage(Msg m) throws Exception {
		if (m!=null) {
      logger.info("[" + stats.state + "] - WBT Message received :" + m);
    }
		// Each boot state runs only once: cold boot moves to WARM_BOOT and warm boot to READY,
		// whatever message triggered them.
		switch (stats.state) {
			case COLD_BOOT:
				processMessageColdBoot(m);
			break;

			case WARM_BOOT:
				processMessageWarmBoot(m);
			break;

			case READY:
				processMessageReadyMode(m);
			break;

			default:
				throw new IllegalArgumentException("Unhandled state " + stats.state);
		}
	}


	/**
	 * During COLD boot, we must scan the DB and
	 * just be sure we have a valid JDBC connection.
	 *
	 * @param m
	 * @throws TechException
	 */
	private void processMessageColdBoot(Msg m) throws TechException {
		// Set up the DB layer
		db.setup(jdbcDriver, jdbcURI);
		
		// Init the hibernate connection
		db.openHibernateConnection();

		// Fetch and test the JDBC connection
		Connection jdbc = db.getJdbcConnection();

		// Init the brains before doing anything!
		brains = new Brain_SimpleDialer();
		brains.setStateTracker(stateTracker);

		// Setup the controller
		controller.stateTracker = stateTracker;
		controller.db = db;
		controller.brains = brains;
		controller.stats = stats;

		// Switch the state
		stats.state = DialerState.WARM_BOOT;
		db.logSyslog("Startup", "");
	}

	private void decommissionAllServers() {
		stateTracker.decommissionAllServers(myConsole, myOwnPid);
	}


	// ----------------------------------------------------------------
	// During warm boot, clean up and load the live campaigns
	// ----------------------------------------------------------------
	private void processMessageWarmBoot(Msg m) {
		// Remove all calls from the hopper if their campaign is closed.
		removeAllCallsOnClosedRuns();

		// Remove all unsaved campaign and relative calls
		removeAllUnsavedCampaigns();

		// Load the active campaigns
		loadLiveCampaigns();

		stats.state = DialerState.READY;
		return;
	}



	// ---------------------------------------------------------------
	// Remove all calls allocated in the hopper which are not allocated
	// on a running campaign
	// ---------------------------------------------------------------
	private void removeAllCallsOnClosedRuns() {
		Connection jdbc = db.getJdbcConnection();
		// The run modes are inlined as quoted SQL literals from the enum names, giving a list like
		// ('COMPLETED', 'REMOVE', 'UNSAVED').
		String closedRuns = "( '"+RunModeHopperCampaign.COMPLETED +"',  "
				+ " '" + RunModeHopperCampaign.REMOVE + "',  "
				+ " '" + RunModeHopperCampaign.UNSAVED + "' )" ;

		// Clean all calls from closed RUNS
		try {
			String sql = "DELETE FROM hop_calls WHERE hopId IN\n( SELECT hopId FROM hopper WHERE runMode IN "+ closedRuns+" )";
			SQL.execSql(jdbc, sql);
		} catch (TechException ex) {
			logger.error("Crash cleaning hop_calls", ex);
		}

		// Clean all retries
		try {
			String sql = "DELETE FROM campaigns_retries WHERE hopId IN\n( SELECT hopId FROM hopper WHERE runMode IN "+ closedRuns+" )";
			SQL.execSql(jdbc, sql);
		} catch (TechException ex) {
			logger.error("Crash cleaning campaigns_retries", ex);
		}

		db.forceHibernateCommit();
	}


	// ---------------------------------------------------------------
	// Remove completely all unsaved campaigns at startup
	// ---------------------------------------------------------------
	private void removeAllUnsavedCampaigns() {
		Criteria c = db.hibernate_hs().createCriteria(HopperCampaign.class);
		c.add(Restrictions.eq("runMode", RunModeHopperCampaign.UNSAVED));
		List<HopperCampaign> lhc = c.list();
		for (HopperCampaign hc : lhc) {
			logger.error("Removing usaved campaign {}", hc);
			db.hibernate_hs().delete(hc);
		}
		db.forceHibernateCommit();
		// The session is cleared so the deleted campaigns are not held in it when live campaigns
		// are loaded next.
		db.hibernate_hs().clear();
	}


	// ---------------------------------------------------------------
	// Load all active campaigns in the hopper
	// ---------------------------------------------------------------
	private void loadLiveCampaigns() {
		Criteria c = db.hibernate_hs().createCriteria(HopperCampaign.class);
		c.add(Restrictions.in("runMode", RunModeHopperCampaign.getStates(true)));
		List<HopperCampaign> lhc = c.list();
		for (HopperCampaign hc : lhc) {
      stateTracker.addAndInitHc(hc);
      logger.debug("Loading campaign " + hc.getCampaign().getName() + " RunMode:" + hc.getRunMode().toString());
		}
		db.forceHibernateCommit();
	}


	/**
	 * Process all messages
	 *
	 * @param m
	 */
	private void processMessageReadyMode(Msg m) {
		// A null message means the queue was empty; in READY there is nothing else to do for it.
		if (m==null) return;		// Idle cycle

		boolean send_ping = false;

		if (m instanceof Msg_StateTracker) {
			Msg_StateTracker msgs = (Msg_StateTracker) m;
			send_ping = stateTracker.update(msgs);
		}

		else if (m instanceof MsgErrProcessDied) {
			// Process has been found dead
			MsgErrProcessDied mpd = (MsgErrProcessDied) m;
			stateTracker.update(mpd);
		}

		else if (m instanceof MsgWriteQlogForClosedCalls) {
			// Write the queue log through the Asterisk server
			MsgWriteQlogForClosedCalls mqlcc = (MsgWriteQlogForClosedCalls) m;
			pushQLog(mqlcc);
		}

		else if (m instanceof MsgRecdCustomEvt) {
			MsgRecdCustomEvt mrd = (MsgRecdCustomEvt) m;
			send_ping = handleCustomEventOnClosedCall(mrd);
		}

		else if (m instanceof Msg_Controller) {
			// Here we must communicate with the controller
			// and return the result
			Msg_Controller msgc = (Msg_Controller) m;
			controller.processMessage(msgc);

			// Now, check the return, and send all replies
			List<Msg> lres = controller.getReplyMsgs();
			for (Msg reply : lres) {
				myConsole.send(reply);
			}

		} else if (m instanceof MsgCrashProcess) {
			throw new IllegalArgumentException("Crashing now - oh my!");
		}

		// End the message processing
		if (send_ping) {
			// The ping answers the sender, so the from and to PIDs of the received message are
			// swapped.
			myConsole.send(MsgPing.build(m.getToPid(), m.getFromPid()));
		}

	}

	private boolean handleCustomEventOnClosedCall(MsgRecdCustomEvt mrd) {
		boolean stateTrackerSaved = stateTracker.processCustomEvent(mrd.wombatId,
				mrd.eventName, mrd.key, mrd.val);
		if (!stateTrackerSaved) {
			// The call is no longer tracked: let the helper save the event.
			// Search the helper
			PID helper = myConsole.findByDescription("WD/WOMBAT_HELPER");
			if (helper != null) {
				// Send the custom changes to the DB so it can be fetched later on
				UpdateExtStatusOnClosedCallMsg msg = UpdateExtStatusOnClosedCallMsg.build(myOwnPid, helper,
						mrd.eventName, mrd.wombatId + "", mrd.key, mrd.val);
				myConsole.send(msg);
			} else {
				logger.error("Helper process appears to be down. Cannot save state for " + mrd.toString());
			}
		}
		// A ping is never requested for custom events.
		return false;
	}


	////////////////////////////////////////////////////////////////////
	//
	// BRAINS
	//
	////////////////////////////////////////////////////////////////////

   /**
     * Process out the brain of the dialler.
     * The cycle should be very CPU-intensive and basically process-less - an algorythm!
     *
     * Sequence:
     *  1) Let's ask the brains what they would like to do.
     *  2) For each HopperCampaign, let's see what actions to be performed
     *  3) Reschedule all calls which are currently scheduled for retry
     *  4) Start new calls for this campaign.
     */
    public void processWombatBrain() {
		int nFeed=0, nOrg=0, nRscheduled=0;
    	// Outside READY the brain does nothing, so calls are neither originated nor rescheduled
    	// during boot.
    	if (stats.state == DialerState.READY) {
    		
    		Timer.Context tc = m_tmr_br_brain.time();
    		long tmr_start = System.currentTimeMillis();
			// Let the brain implementation do the thinking
			brains.run();

			long tmr_brainRun = System.currentTimeMillis() - tmr_start;
			tc.stop();


    		// Calls to reschedule before scheduling
			List<HopperCampCall> toReschedule = new ArrayList<HopperCampCall>();

    		// Campaigns to remove
			List<HopperCampaign> toRemove = new ArrayList<HopperCampaign>();
			
			// Read all HopperCampaigns
			for (HopperCampaign hc : stateTracker.getHCs()) {
				
				Timer.Context tc2 = m_tmr_br_runs.time();				
				// Handle the hopper campaign status
				switch (hc.getRunMode()) {
					case UNSAVED:
						// An unsaved campaign becomes runnable on this pass and is only refilled
						// from the next pass on.
						hc.setRunMode(RunModeHopperCampaign.RUNNABLE);
					break;

					case RUNNABLE:
						// Refill the hopper
						refreshCalls(db.hibernate_hs(), hc);
						nFeed++;
					break;

					case RUNNING:
						if (hc.needsMoreHopperCalls()) {
							refreshCalls(db.hibernate_hs(), hc);
							nFeed++;
						}
					break;

					case COMPLETED:
					case REMOVE:
						toRemove.add(hc);
						hc.setCompletedOn(new java.util.Date());
					// Campaigns are only collected here and removed after the scan, since removing
					// them while iterating the tracker list would break the loop.
					break;

				}
				
				if (hc.emailSendingRequired()) {
					CampaignEmailSender.sendEmail(myConsole, myOwnPid, hc);
				}
				
				tc2.stop();
				
				Timer.Context tc3 = m_tmr_br_calls.time();
				
				// Handle the calls
				List<HopperCall> lcalls = hc.getCalls();

				Timer.Context tc3a = m_tmr_blacklist.time();
				hc.washAgainstBlacklists(db.hibernate_hs(), lcalls);
				tc3a.stop();
				
				for (HopperCall hca : lcalls) {
					switch (hca.getState()) {
						case UNKNOWN:
						case IN_HOPPER:
						case RD_RESERVED:
						case RD_AGENTREQ:
						case REQUESTED:
						case DIALLING:
						case CONNECTED:
						case TRANSFERRED:
						// Calls that are still in progress or waiting are left as they are.
						break;

						case SCHEDULED:
							originateCall(HopperCampCall.build(hc, hca));
							hca.setState(HopperState.REQUESTED);
							nOrg++;
						break;

						case RD_SCHEDULED:
							originateCall(HopperCampCall.build(hc, hca));
							hca.setState(HopperState.RD_AGENTREQ);
							nOrg++;
						break;

						default:
							// Closed calls are rescheduled after the campaign scan.
							toReschedule.add(HopperCampCall.build(hc, hca));
					}
				}
				tc3.stop();
			}  // End of campaign scan
			
			//See if we have new messages to send out:
			stateTracker.flushMessageList(myConsole, myOwnPid);
		
			// Reschedule
			Timer.Context tc6 = m_tmr_br_resch.time();
			for (HopperCampCall hc : toReschedule) {
				nRscheduled++;
				evictLogReschedule(hc);
			}
			tc6.stop();
			
			// Do a cleanup of the closed calls.
			if (!toReschedule.isEmpty()) {
				stateTracker.purgeClosedCalls();
			}

			// Now, remove the campaigns to close/remove
			for (HopperCampaign hc : toRemove) {
        			stateTracker.getHCs().remove(hc);
			}
			
      // Commit if needed
      db.commitOnTimeout();

      // Stream the logs to the log writer process. Async work.
      db.pushLogsAsync(myConsole, myOwnPid);

			
			// LOG!!
      long tmr_run = System.currentTimeMillis() - tmr_start;
			logCompletion(tmr_run, tmr_brainRun, nOrg, nRscheduled, nFeed);
    	}
    }

    /**
     * Log the run time of this cycle.
     *
     * @param tmr_run
     * @param tms_brain
     * @param org
     * @param rres2
     * @param feed
     */
	public void logCompletion(long tmr_run, long tms_brain, int org, int rres2, int feed) {
		String sayLoud = "Run in {} ms -  Brain run in {} ms -  Originate: {}  Evictions: {}  Hopper feeds:  {} ";
		Object[] variabili = new Object[] {tmr_run, tms_brain, org, rres2, feed};
		// The thresholds are in ms: over 500 logs a warning, over 100 an info line; fast idle runs
		// go to trace only.
		if (tmr_run > 500) {
			logger.warn("Very slow: " + sayLoud, variabili);
		} else if (tmr_run > 100) {
			logger.info("Slow run: " + sayLoud, variabili);
		} else if (org + rres2 + feed ==0) {
			logger.trace("Idle run: " + sayLoud, variabili);
		} else {
			logger.debug(sayLoud, variabili);
		}
	}
	
	
	/**
	 * Refresh the calls loaded in the hopper for this campaign.
	 * 
	 * @param hc
	 */
	public int refreshCalls(Session hibernate_session, HopperCampaign hc) {
		int res = 0;
		int bs = hc.getCampaign().getBatchSize();
		List<HopperCall> lnew = Collections.emptyList();
		List<HopperCall> lret = Collections.emptyList();
		List<HopperCall> ltot = new ArrayList<HopperCall>();

		// Scan retry table for each retry which has been late
		Timer.Context tc1 = m_tmr_refill_retry.time();
		lret = fetchCallsFromRetry(hc, bs);
		tc1.close();

		// If the hopper still needs calls - feed it.
		if (hc.needsMoreHopperCalls()) {
			Timer.Context tc2 = m_tmr_refill_new.time();
			lnew = hc.feedHopper(hibernate_session, bs);
			tc2.stop();
		}

		//
		// Now, check the calls and see if they do not have blacklisted numbers
		//
		ltot.addAll(lret);
		ltot.addAll(lnew);

		// Now: blacklist fork
		Timer.Context tc3 = m_tmr_blacklist.time();
		hc.washAgainstBlacklists(hibernate_session, ltot);
		tc3.stop();

		// The return value is always 0 and is not read by the callers shown.
		return res;
	}

	/**
	 * This function will fetch all the active retries from the campaign
	 * and return them as "new calls"
	 *
	 * @param hc
   * @param hopSize
	 * @return
	 */
	private static List<HopperCall> fetchCallsFromRetry(HopperCampaign hc, int hopSize) {
		java.util.Date now = new java.util.Date();
		List<CampaignRetry> lret = new ArrayList<CampaignRetry>();
		List<HopperCall> res = new ArrayList<HopperCall>();

		Iterator<CampaignRetry> remover = hc.getRetry_list().iterator();
		int retries = hc.getRetry_list().size();
		while (remover.hasNext()) {
			CampaignRetry camp_retry = remover.next();
			// Only retries whose schedule time is strictly in the past are due; one scheduled
			// exactly for now waits for the next pass.
			if (now.after(camp_retry.getScheduleAfter())) {
				// Never overfill the hopper!
				if (lret.size() < hopSize) {
					lret.add(camp_retry);
					remover.remove();
				}
			}
		}
		

		// Our hot array:
		if (lret.size() > 0) {
			logger.info("N retries loaded:" + lret.size() + " out of " + retries);
		} else {
			logger.debug("No retries loaded out of " + retries);
		}
		// The retries were removed from the campaign's retry list above, so each one is turned
		// into a fresh hopper call here, carrying its retry count forward.
		for (CampaignRetry cr : lret) {
			HopperCall hcal = HopperCall.build(cr.getCr(), hc);
			hcal.setnRetry(cr.getRetry());
			res.add(hcal);
			logger.trace("-  Retry:" + hcal.toString());
		}
		return res;
	}

	
	// -----------------------------------------------------------
	// Evict and reschedule
	// -----------------------------------------------------------	
	public void evictLogReschedule(HopperCampCall hc) throws HibernateException {
	  logger.trace("evictLogReschedule: {}", hc);
		HopperCampaign hopCamp = hc.hopperCampaign;
		HopperCall hopRun = hc.hopperCall;
		RescheduleMatch rm = RescheduleMatch.nomatch();
		// Without a campaign no rule can be evaluated, so the call is left untouched and stays in
		// the hopper.
		if (hopCamp==null || hopCamp.getCampaign()==null) {
			logger.error("Something severely wrong: {} ", hopRun.toString());
			return;
		}

		rm = RescheduleRule.shouldRetry(hopRun, hopCamp.getCampaign().getRs_rule_list());
      logger.trace("Reschedule in: {}", rm);
		
		// LOG!
		db.buildAsyncLogEntry(hopRun, hopCamp, rm.rescheduleIn);
		
		// Now, we have two choices. Either we retry ...or not.
		if (rm.haveMatch) {
			// To retry !
			CampaignRetry camp_retry = null;
			String retryParams = "";
			camp_retry = CampaignRetry.build(hopRun, rm, retryParams);
			hopCamp.addCallToRetry(camp_retry);
			logger.trace("RETRY: {}", camp_retry.toString());
			logger.trace("  WAS: {}", hopRun.toString());
		} else {
			// No luck with this call. Time for evictions!
			List ldrc = hopCamp.getCampaign().getDisp_rule_list();
			// Dispositions run only when no reschedule rule matched; with an empty disposition
			// list the call is simply closed.
			if (ldrc.size()>0) {
				// Now I need to call somebody!!
				DispositionHandler dh = DispositionHandler.build(ldrc, hopRun, hopCamp);
				List<DispositionAction> las = dh.process();
				for (DispositionAction da : las) {
					if (da instanceof ThreadDispositionAction) {
            // Dispatch the new thread start
            myConsole.send(((ThreadDispositionAction) da).getThreadMessageToHelper());
					} else if (da instanceof AddListDisposition) {
            // Let's add this number to a list? OK.
            AddListDisposition ald = (AddListDisposition) da;
            addCallToList(ald.listName, ald.num, ald.attrs);
					} else if (da instanceof RescheduleDisposition) {
            // Hey! Let's decide the fate of this call. Yeah!
            RescheduleDisposition resc = (RescheduleDisposition) da;
				  	addCallToCampaign(resc.campName, resc.num, resc.rescheduleIn, resc.attrs);
          } else {
            logger.error("Ignoring Disposition ACtion: " + da.toString());
          }
				}
			}
		}

		// Max calls may apply
		hopCamp.markCallCompleted(rm.rescheduleIn == 0);

		// Remove the call from the hopper
		hopCamp.removeCallFromHopper(hopRun);

		// Evict it after the next commit
		db.evictAfterNextCommit(hopRun.getCr());

		// Send out an http notification
		sendHttpNotification(hc, rm.rescheduleIn);
	}


	// -----------------------------------------------------------
	// Originate the call
	// -----------------------------------------------------------	
	public void originateCall(HopperCampCall hc) {
    logger.trace("OriginateCall {}", hc);

		HopperCampaign hopCamp = hc.hopperCampaign;
		HopperCall hopRun = hc.hopperCall;
		
		// Where is the AS ?
		AstServer sips = hopRun.getTrunk().getAstSrv();
		
		// Search the corresponding AMI
		PID pdst = stateTracker.getPidForAstServer(sips);
		// With no AMI process for this server nothing is sent, yet the caller still moves the call
		// to REQUESTED or RD_AGENTREQ.
		if (pdst==null) {
			// No AMI for this server: nothing to do
      return;
    }

		// Search the correct extension for this endpoint
		String number = hopRun.getCurrentNumber();
		String endpoint = hopRun.getTrunk().getDialstringForNumber(number);
		int hopId = hopRun.getHcId();

		// Get all sorts of parameters:
		Campaign camp = hopCamp.getCampaign();
		int timeout = camp.getDial_timeout();
		String clid = camp.getDial_clid();
		String dialAcc = camp.getDial_account();
		String dialPres = camp.getDial_pres();
		String context = hopRun.getEp().getExtension();
		String ctx2 = hopRun.getEp().getContext();
		String agentClid = camp.getAgentClid();
		int mcl = camp.getMaxCallLength();
		String revEp = hc.hopperCall.getSubEp();

		// Expand the fields
		ElementExpander ee = ElementExpander.build(hopRun.getCr());
		clid = ee.interpolate(clid);
		dialAcc = ee.interpolate(dialAcc);
		dialPres = ee.interpolate(dialPres);
		agentClid = ee.interpolate(agentClid);

		// A non-empty sub-endpoint selects reverse dialling; an empty one gives a direct dial to
		// the extension and context of the endpoint.
		if (revEp.length()>0) {
			// Do reverse dialing. This call will switch identity again later on
			String newEp = hopRun.getEp().rewriteReverseChannel(revEp);

			// Send the message to the right AMI
			MsgReverseDialExtension msg = MsgReverseDialExtension.build(myOwnPid,
					pdst, endpoint, timeout, hopId, clid, dialAcc, dialPres, newEp);
			msg.addAllVariables(prepareAttrs(hc));
			msg.setCallerIdForAgentsLeg(agentClid);
			msg.setMaxCallLength(mcl);

			// Now the message
			myConsole.send(msg);
			logger.info("Reverse Dialling on {}: {} through {}", new Object[] {pdst, endpoint, revEp});
		} else {
			// Send the message to the right AMI
			MsgDialExtension msg = MsgDialExtension.build(myOwnPid,
					pdst, endpoint, timeout, hopId, clid,
					dialAcc, dialPres, context, ctx2);
			msg.addAllVariables(prepareAttrs(hc));
			msg.setCallerIdForAgentsLeg(agentClid);
			msg.setMaxCallLength(mcl);

			// Now the message
			myConsole.send(msg);
			logger.info("Direct Dialling on {}: {}", pdst, endpoint);
		}

		// Keep track that I actually started the call in the
		// hopper management in order to prevent re-originate almost simultaneously.
		hopRun.setTst_schedule(System.currentTimeMillis());
		hopCamp.setLastCallOn(new java.util.Date());
	}

	/**
	 *
	 * @param hc
	 * @return
	 */
	private Map<String, String> prepareAttrs(HopperCampCall hc) {
		Map<String,String> map = new HashMap<>();
		Campaign c = hc.hopperCampaign.getCampaign();
		HopperCall hr = hc.hopperCall;

		// 1) Put the campaign variables in
		java.util.Map<String, String> mattrs = DispositionHandler.stringToAttributeMap(c.getCampaignVars());
		map.putAll(mattrs);

		// 2) Add the AMD settings
		AmdMode amd = c.getAmdTracking();
		// The AMD keys are set only when AMD or fax detection is on; fax adds the fax file, AMD
		// adds its parameters and audio file.
		if (amd.isAmd || amd.isFax) {
			map.put("AMD_MODE", amd.toString());

			if (amd.isFax) {
				map.put("FAX_FILE", c.getAmdFaxFile());
			}
			if (amd.isAmd) {
				map.put("AMD_EXTRA", c.getAmdParams());
				map.put("AMD_FILE", c.getAmdAudioFile());
			}
		}

		// 3) Put the call record variables in
		List<CallRecordAttribute> lAs = hr.getCr().getAttributeListForAsterisk();
		for (CallRecordAttribute attr : lAs) {
			map.put(attr.getAttrName(), attr.getAttrValue());
		}

		// 4) Set the default number and list of this call.
		CallRecord cr = hr.getCr();
		// Step 3 already read the call record, so this null check cannot guard the code above it.
		if (cr != null) {
			map.put("WOMBAT_DIALING_NUMBER", cr.getNumber());
			CallList cl = cr.getListId();
			if (cl != null) {
				map.put("WOMBAT_DIALING_LIST", cl.getName());
			}
		}

		// 5) Set the number of retries
		map.put("WOMBAT_RETRY_NO", Str.s(hr.getnRetry()));

		// Now this variable will hold all the info for asterisk.
		return map;
	}


	// -----------------------------------------------------------
	// ADD A CALL TO A CAMPAIGN (new or retry)
	// -----------------------------------------------------------
	public void addCallToCampaign(String campaign, String num, int rR, Map<String, String> attrs) {
		MsgAddCallToCampaign mac = new MsgAddCallToCampaign();

		// Search for a running campaign having that name!
		int id = 0;
		for (HopperCampaign camp : stateTracker.getHCs()) {
			String name = camp.getCampaign().getName();
			// Names match case-insensitively and the last match wins; an id of 0 means no loaded
			// campaign had that name.
			if (name.equalsIgnoreCase(campaign)) {
				id = camp.getCampaign().getCampaignId();
			}
		}
		if (id == 0) {
			db.logSyslog("Call could not be rescheduled", "Campaign not found: " + campaign);
			return;
		}
		mac.setCampaignId(id);
		mac.setNumberToDial(num);
		// The delay is in seconds from now; a reschedule of 600 schedules the call ten minutes
		// ahead.
		mac.setScheduleAfter(SrvTools.addSecondsToNow(rR));
		mac.setNumberAttibutes(attrs);

		controller.addCallToCampaign(mac);
	}

	// -----------------------------------------------------------
	// Add a call to a list
	// -----------------------------------------------------------
	public void addCallToList(String listName, String number, Map<String, String> attrs) {
		// An empty list name is rejected before any list could be fetched or created under that
		// name.
		if (listName.isEmpty()) {
			db.logSyslog("Cannot add number to no-name list", "");
			return;
		}
		CallList cl = controller.fetchOrCreateCallList(listName, "");

		CallRecord cr = CallRecord.build(cl, number);
		for (java.util.Map.Entry<String, String> entry : attrs.entrySet()) {
			cr.addAttribute(true, entry.getKey(), entry.getValue());
		}

		// Save this call immediately to Hibernate
		db.saveOnHibernate(cr, true);
	}


	// -----------------------------------------------------------
	// When the call is resched, send an http notification
	// through the helper, if the campaign has one set
	// -----------------------------------------------------------
	private void sendHttpNotification(HopperCampCall hc, int reschedIn) {
		Campaign camp = hc.hopperCampaign.getCampaign();
		String dest = camp.getHttpNotify();
		// An empty notification destination turns HTTP notification off for the campaign.
		if (dest.length()>0) {
			// Send the message to the Helper
			PID t = myConsole.findByDescription("WD/WOMBAT_HELPER");
			if (t != null) {
				MsgHttpRequest mhr = MsgHttpRequest.build(myOwnPid, t, dest);

				// Add all variables into place:
				String state = hc.hopperCall.getState().toString();
				String ext = hc.hopperCall.getStatusExt();
				String num1 = hc.hopperCall.getCr().getNumber();
				String retry = Str.s(hc.hopperCall.getnRetry());
				String resched = Str.s(reschedIn);
				String uid = hc.hopperCall.getAstUnique();
				String wombatId = WbtId.build(hc.hopperCall.getHcId()).asLoggingEntry();
				String num2 = hc.hopperCall.getCurrentNumber();
				String list = hc.hopperCall.getCr().getListId() != null ? hc.hopperCall.getCr().getListId().getName() : "";

				// Wombat variables
				mhr.setParameter("state", state);
				mhr.setParameter("extstate", ext);
				mhr.setParameter("num", num1);					// Start number of this run
				mhr.setParameter("currentnum", num2);		// Current number used for dial
				mhr.setParameter("retry", retry);
				mhr.setParameter("reschedule", resched);
				mhr.setParameter("asteriskid", uid);
				mhr.setParameter("wombatid", wombatId);
				mhr.setParameter("listname", list);

				// Now the call record attributes
				for (CallRecordAttribute attr : hc.hopperCall.getCr().getAttributes()) {

					// We add an identifier for
					// the received attrs
					String prfx = "I_";
					if (!attr.getIsInput()) {
						prfx = "O_";
					}

					// Set the variable
					mhr.setParameter(prfx + attr.getAttrName(), attr.getAttrValue());
				}

				// Send the message to the Helper
				myConsole.send(mhr);

			} else {
				logger.error("The Wombat Helper appears to be down - cannot notify!");
			}
		}
	}

	/**
	 * Do the logging effectively to the Asterisk Manager
	 *
	 * @param mqlcc
	 */
	private void pushQLog(MsgWriteQlogForClosedCalls mqlcc) {
		HopperCampaign hcamp = stateTracker.findHopCampaignById(mqlcc.runId);
		HopperAstServer h_as = null;
		for (HopperAstServer h : stateTracker.getAsterisks()) {
			if (h.getAs().getAsteriskId() == mqlcc.asteriskId) {
				h_as = h;
				break;
			}
		}
		if (hcamp == null) {
			logger.error("pushQLog: cannot log on non-existent run #" + mqlcc.runId);
			return;
		}
		if (h_as == null) {
			logger.error("pushQLog: cannot log on non-existent AS #" + mqlcc.asteriskId);
			return;
		}
		// Queue-log lines are dropped, not queued, while the server's AMI is not connected.
		if (h_as.getState() != AstManagerProcess.ManagerStatus.CONNECTED) {
			logger.error("pushQLog: AS #" + mqlcc.asteriskId + " appears to be down: " + h_as.getState());
			return;
		}
		// Only campaigns with QM-compatible logging write to the queue log; for all others the
		// message is consumed silently.
		boolean logmunged = hcamp.getCampaign().getAddlLogging() == CampaignLogging.QM_COMPATIBLE;
		if (logmunged) {
			String qname = hcamp.getCampaign().getQmLoggingName();
			MsgWriteQLog msg = mqlcc.container;
			msg.setQueue(qname);
			msg.setFromPid(myOwnPid);
			msg.setToPid(h_as.getPid());
			// The original queue-log container is re-addressed in place: it is sent from this
			// process to the PID of the connected AMI process, so nothing else should still hold
			// or resend it.
			myConsole.send(msg);
		}
	}
}
