/*
 * Runs a single-threaded loop that keeps one Asterisk Manager Interface socket session alive and
 * bridges it to the messaging console. Each pass reads the socket, handles up to five console
 * messages, writes whatever the timed command queue releases, reads the socket again, and sends
 * updated queue states to the parent. Most console messages only register a task or queue a
 * command and then answer with a text reply. Reconnection is driven by state: any I/O failure sets
 * DISCONNECTED, and the next read step logs in again as long as a server name is set. Incoming
 * lines are grouped into blank-line-terminated blocks and handed to the multiblock handler, whose
 * completed responses go first to the call tracker and then to the registered tasks.
 */
package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.AMI.Commands.AsteriskAMIRequestTask;
import ch.garlevan.app.wombat.AMI.Commands.DialExtensionTask;
import ch.garlevan.app.wombat.AMI.Commands.DiscoverQueueConnectsTask;
import ch.garlevan.app.wombat.AMI.Commands.DiscoverWombatCalls;
import ch.garlevan.app.wombat.AMI.Commands.QueryCallStatus;
import ch.garlevan.app.wombat.AMI.Commands.QueueSyncTask;
import ch.garlevan.app.wombat.AMI.Commands.ReverseDialExtensionTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.app.wombat.AMI.Containers.LiveQueue;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.AsteriskAMIRequest;
import ch.garlevan.app.wombat.messages.MsgActiveCalls;
import ch.garlevan.app.wombat.messages.MsgAmiStatus;
import ch.garlevan.app.wombat.messages.MsgAstMgrStatus;
import ch.garlevan.app.wombat.messages.MsgConnectToAsterisk;
import ch.garlevan.app.wombat.messages.MsgCrashProcess;
import ch.garlevan.app.wombat.messages.MsgCurrentCallStatus;
import ch.garlevan.app.wombat.messages.MsgDialExtension;
import ch.garlevan.app.wombat.messages.MsgDisconnect;
import ch.garlevan.app.wombat.messages.MsgPing;
import ch.garlevan.app.wombat.messages.MsgQueryCallStatus;
import ch.garlevan.app.wombat.messages.MsgQueryQueueStatus;
import ch.garlevan.app.wombat.messages.MsgReverseDialExtension;
import ch.garlevan.app.wombat.messages.MsgStartChannelDiscovery;
import ch.garlevan.app.wombat.messages.MsgTextReply;
import ch.garlevan.app.wombat.messages.MsgUpdatedQueueStatus;
import ch.garlevan.app.wombat.messages.MsgWriteQLog;
import ch.garlevan.app.wombat.tools.AmiTesters;
import ch.garlevan.app.wombat.tools.SrvTools;
import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.enums.AmiVersion;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;
import ch.garlevan.app.wombat.ui.shared.enums.PbxTestResult;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;
import ch.garlevan.app.wombat.ui.shared.msg.PbxTestMsg;
import ch.garlevan.app.wombat.ui.svr.ServletContextTracker;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small process which talks to Asterisk and returns
 * basic callID information
 **/
public class AstManagerProcess extends PbxHead {

    /**
     * Slept at the top of every loop pass before any polling, so it sets a floor on the length of
     * each pass.
     */
    public int extraDelayPerLoop = 1;  // ms

    /**
     * In this class state starts at NOT_STARTED and then moves only between DISCONNECTED and
     * CONNECTED, always through trackState.
     */
    public enum ManagerStatus {
        NOT_STARTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        CRASHED;
    }

    // Logger
    Logger logger = LoggerFactory.getLogger(AstManagerProcess.class);
    // State
    public ManagerStatus state = ManagerStatus.NOT_STARTED;
    /**
     * Stamped on each block read by readCompleteBlock and post-incremented, so the login reply
     * after the first connect gets 0 and each blacklist filter reply gets the next number; it is
     * never reset on reconnect.
     */
    public long blockReadCounter = 0;
    // Managed data
    long t0 = 0;
    // Low-level objects for socket communication
    Socket sock = null;
    /**
     * Created together by openSocket: isr decodes in as UTF-8, bri wraps isr, and every read goes
     * through bri.
     */
    InputStream in = null;
    OutputStream out = null;
    InputStreamReader isr = null;
    BufferedReader bri = null;
    MessagingConsole myConsole = null;
    // Connection data
    String stServer = "";
    int inPort = 0;
    String stUser = "";
    String stPass = "";
    long msDialogoSocket = 0;
    /**
     * Set from the welcome banner each time a socket opens; a banner that AmiVersion classifies as
     * UNKNOWN is logged.
     */
    AmiVersion dataSourceType = AmiVersion.AMI_10;
    /**
     * Set by run when the loop dies with an unexpected Throwable; after cleanup run turns it into
     * a ThreadDeath.
     */
    Throwable bubbleOutThrowable = null;
    // ------------------------------------------- Timeout control
    int MAX_CONNECT_TIMEOUT = 2000;
    long MAX_TIMEOUT = 2000;
    /**
     * Outgoing actions wait here: run drains it only while CONNECTED and while isReady allows, and
     * each connect request reconfigures it with its per-slot message count and slot length.
     */
    TimedCommandQueue cmdQ = new TimedCommandQueue();
    // Manages incoming blocks of data
    MultiblockResponseHandler obMB = new MultiblockResponseHandler();
    // Various task managers
    OpenManagerTasks mTasks = new OpenManagerTasks();
    // Manages calls in progress
    CallInProgressHandler oCalls = new CallInProgressHandler();
    // Status Tracker
    final MetricRegistry registry = ServletContextTracker.getMetricsRegistry();
    /**
     * Created in registerGauges and started around socket reads, console message handling and
     * socket writes respectively, so registerGauges must run before any of them is used.
     */
    Timer m_tmr_ast;
    Timer m_tmr_mast;
    Timer m_tmr_sock;

    /**
     * Every metric name carries this process's PID as prefix, e.g. "<pid>.commandQueueSize".
     * MetricRegistry.register rejects a name already in use, so unregisterGauges must remove these
     * before another process with the same PID registers them.
     */
    private void registerGauges() {
        String prefix = this.getOwnPid().toString();

        this.registry.register(prefix + ".commandQueueSize", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return cmdQ.q.size();
            }
        });

        this.registry.register(prefix + ".isConnected", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                // Reports 1 only in CONNECTED; NOT_STARTED and DISCONNECTED both report 0.
                return state == ManagerStatus.CONNECTED ? 1 : 0;
            }
        });

        this.m_tmr_ast = registry.timer(prefix + ".fromAsterisk");
        this.m_tmr_mast = registry.timer(prefix + ".fromMaster");
        this.m_tmr_sock = registry.timer(prefix + ".sendSocket");

    }

    /**
     * Removes every metric whose name starts with the PID prefix, which covers the two gauges and
     * the three timers created in registerGauges.
     */
    private void unregisterGauges() {
        String prefix = this.getOwnPid().toString();
        for (String k : this.registry.getMetrics().keySet()) {
            if (k.startsWith(prefix)) {
                this.registry.remove(k);
            }
        }
    }

    // ==================================================
    // = Implementation
    // ==================================================

    public void run() {
        PID ownPid = getOwnPid();

        // Must come before the loop, because every step times itself through the timers created
        // here.
        registerGauges();

        // The logger is renamed per PID here, so anything logged before this line uses the class
        // logger.
        this.logger = LoggerFactory.getLogger("AMI." + ownPid);
        logger.info(" Im here as " + getProcessDescription() + " (son of " + getParentDescription() + ")");
        this.myConsole = getConsole();
        // mTasks receives the queue, call tracker, console and both PIDs before any task can be
        // registered.
        mTasks.setup(cmdQ, oCalls, myConsole, getOwnPid(), getParentPid());
        // Starts in DISCONNECTED and tells the parent. Nothing connects until a
        // MsgConnectToAsterisk supplies a server, because processMessagesFromAsterisk skips
        // connecting while stServer is empty.
        stateDisconnected();

        t0 = System.currentTimeMillis();

        try {
            while (true) {
                // Every pass reads the socket three times: before console messages, before
                // writing, and after writing, so replies that arrive quickly are handled in the
                // same pass as the write that caused them.
                SbTools.sleep(extraDelayPerLoop);
                Msg m = null;
                int nWrittenToSocket = 0;

                //##################################################
                //#
                //# Step #0
                //#
                //##################################################
                //##
                //## Processes all messages from Asterisk
                //##
                processMessagesFromAsterisk();

                logger.trace("Step#0: Init");
                //##################################################
                //##
                //## Processes all messages from Master
                //##
                //##################################################
                long ms2Wait = System.currentTimeMillis();

                int nReadFromMaster = 0;
                // The loop stops at the first empty receive or after five messages, so a burst of
                // console traffic is spread over several passes and socket work still runs in
                // between.
                do {
                    // 10 is the wait argument for each receive, so an idle console adds that wait
                    // to every pass.
                    m = myConsole.receive(ownPid, 10);
                    // We accept one poison pill
                    if (m instanceof MsgPleaseStop) {
                        logger.warn("Stopping");
                        // Returning still runs the finally block, so the socket is closed and the
                        // metrics removed; bubbleOutThrowable stays null, so no ThreadDeath
                        // follows.
                        return;
                    } else {
                        // Read a message
                        if (null != m) {
                            nReadFromMaster++;
                            processMessagesFromMaster(m);
                        }
                    }
                }
                while (m != null && nReadFromMaster < 5);

                if (nReadFromMaster > 0) {
                    logger.debug("Step#1: ReadQueue - N.Msg proc: {}", nReadFromMaster);
                } else {
                    logger.trace("Step #1 - No Msg");
                }

                logger.trace("cmdQ status {}", cmdQ.toString());
                //##################################################
                //#
                //# Step #3
                //#
                //##################################################
                //##
                //## Writes commands to asterisk
                //## Reads results
                //##
                processMessagesFromAsterisk();

                // The timed queue decides through isReady how many commands leave in this pass,
                // and only a CONNECTED session sends anything.
                while (state == ManagerStatus.CONNECTED && cmdQ.isReady()) {
                    MgrAction amiCommand = cmdQ.pop();

                    nWrittenToSocket++;
                    boolean writeOK = sendSocketMessage(amiCommand);
                    // sendSocketMessage has already set DISCONNECTED, so the command is put back
                    // and the break leaves it for a later pass, after the read step has
                    // reconnected.
                    if (writeOK == false) {
                        logger.error("Error from Asterisk - requeueing");
                        cmdQ.push(amiCommand);
                        break;
                    }
                }

                if (nWrittenToSocket > 0) {
                    logger.debug("Step#3: WrittenTo + N.Msg proc: {} ", nWrittenToSocket);
                } else {
                    logger.trace("Step#3: WrittenTo + N.Msg proc: 0 ");
                }

                //##################################################
                //#
                //# Step #4
                //#
                //##################################################
                //##
                //## Processes all messages from Asterisk
                //##
                //##################################################
                long msInWaitForSocket = System.currentTimeMillis();
                logger.trace("Step#4: ProcessedFromAsterisk");
                processMessagesFromAsterisk();

                //##################################################
                //#
                //# Step 5
                //#
                //##################################################
                //##
                //## Writes status info back to the Master
                //##
                updateMasterWithQueueInfo();
                //##
                //## Loop back to step 0
            }
        } catch (InterruptedException ex) {
            logger.error("Interrupted thread", ex);
            // Interruption ends run normally after cleanup; the flag is restored so code further
            // up the thread can still see it.
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            logger.error("Unexpected exception in AMI {}", Thread.currentThread().getName(), ex);
            // Kept so that, once the finally block has closed the socket and removed the metrics,
            // run ends with ThreadDeath instead of returning.
            bubbleOutThrowable = ex;
        } finally {
            closeSocket();
            logger.error("Sockets closed");

            unregisterGauges();
        }

        if (bubbleOutThrowable != null) {
            // Any unexpected failure, including the deliberate MsgCrashProcess crash, leaves run
            // through this ThreadDeath; the original exception is only logged.
            throw new ThreadDeath();
        }
    }

    /**
     * Processes the incoming messages from the Console, usually demux or
     * master
     */
    private void processMessagesFromMaster(Msg m) throws TechException {

        // Started before dispatch and stopped after it, so the fromMaster timer measures the
        // handling of one console message.
        Timer.Context _ctx = this.m_tmr_mast.time();
        logger.info("Message from master: " + m);

        if (m instanceof MsgConnectToAsterisk) {
            this.doConnectToAsterisk((MsgConnectToAsterisk) m);
        } else if (m instanceof MsgDisconnect) {
            this.doDisconnectFromAsterisk();
        } else if (m instanceof MsgQueryCallStatus) {
            this.doQueryCallStatus((MsgQueryCallStatus) m);
        } else if (m instanceof MsgQueryQueueStatus) {
            this.doQueryQueueStatus((MsgQueryQueueStatus) m);
        } else if (m instanceof MsgWriteQLog) {
            this.doWriteQueueLog((MsgWriteQLog) m);
        } else if (m instanceof MsgAmiStatus) {
            this.doAmiStatus((MsgAmiStatus) m);
        } else if (m instanceof MsgPing) {
            // Ping is answered directly, with no task and no queue involved.
            myConsole.send(MsgPing.buildReply((MsgPing) m));
        } else if (m instanceof AsteriskAMIRequest) {
            this.doAsteriskAmiRequest((AsteriskAMIRequest) m);
        } else if (m instanceof MsgStartChannelDiscovery) {
            this.doDiscoverWombatChannels(m);
        } else if (m instanceof MsgCurrentCallStatus) {
            this.doReturnCurrentCallStatus(m);
        } else if (m instanceof MsgDialExtension) {
            this.doDialExtension((MsgDialExtension) m);
        } else if (m instanceof MsgReverseDialExtension) {
            this.doReverseDialExtension((MsgReverseDialExtension) m);
        } else if (m instanceof MsgCrashProcess) {
            // The exception escapes the loop into run's Throwable handler, which closes the socket
            // and ends the thread with ThreadDeath.
            throw new IllegalArgumentException("Crashing now - oh my!");
        } else {
            logger.warn("Unknown message: " + m.toString());
        }

        _ctx.stop();
    }

    /**
     * Only records the target and configures the command queue. The login happens in the next
     * processMessagesFromAsterisk and only from DISCONNECTED, so settings sent while CONNECTED
     * take effect only after the session drops.
     */
    public void doConnectToAsterisk(MsgConnectToAsterisk m) {
        // Connection requested by Master.
        logger.info("DoConnect");
        stServer = m.getServer();
        inPort = m.getPort();
        stUser = m.getUsername();
        stPass = m.getPassword();

        cmdQ.setup(m.getnMessagesPerSlot(), m.getSlotLengthMs());

        // Send a dummy reply
        MsgTextReply reply = MsgTextReply.build(m.getToPid(), m.getFromPid(), 100, "Connection requested");
        // The 100 reply only acknowledges the request; the login outcome reaches the parent later
        // as MsgAstMgrStatus from trackState.
        myConsole.send(reply);
    }

    /**
     * Both the normal path and the failure path end with an empty stServer and DISCONNECTED, which
     * is what keeps processMessagesFromAsterisk from logging in again.
     */
    public void doDisconnectFromAsterisk() {
        try {
            this.disconnectFromAsterisk();
        } catch (IOException ex) {
            // If logoff fails, the server is cleared and the state set to DISCONNECTED, so the
            // loop does not reconnect.
            stServer = "";
            this.stateDisconnected();
        }
    }

    /**
     * Nothing is queried inline: the task is handed to mTasks, and the reply only confirms that it
     * was registered.
     */
    public void doQueryCallStatus(MsgQueryCallStatus m) {
        // Query the Asterisk server
        QueryCallStatus task = QueryCallStatus.build(m);
        mTasks.register(task);
        // Reply back
        MsgTextReply reply = MsgTextReply.build(m.getToPid(), m.getFromPid(), 100, "Querying call status");
        myConsole.send(reply);
    }

    /**
     * Syncs one named queue; the reply echoes the queue name.
     */
    public void doQueryQueueStatus(MsgQueryQueueStatus m) {
        // Query the Asterisk server
        String queue = m.getQueueName();
        QueueSyncTask task = QueueSyncTask.buildForQueue(queue);
        mTasks.register(task);
        // Reply back
        MsgTextReply reply = MsgTextReply.build(m.getToPid(), m.getFromPid(), 100, "Querying queue status for " + queue);
        myConsole.send(reply);
    }

    private void doAsteriskAmiRequest(AsteriskAMIRequest m) {
        // Only the action carried by the request is passed on to the task.
        AsteriskAMIRequestTask task = AsteriskAMIRequestTask.build(m.getAction());
        mTasks.register(task);
        // Reply back
        MsgTextReply reply = MsgTextReply.build(m.getToPid(), m.getFromPid(), 100, "Processing AMi request");
        myConsole.send(reply);
    }

    /**
     * Registers three tasks in this order: call discovery, a sync of all queues, then discovery of
     * queue connects; one reply covers all three.
     */
    private void doDiscoverWombatChannels(Msg m) {
        // Start the channels
        mTasks.register(DiscoverWombatCalls.build());
        // Start the queues.
        mTasks.register(QueueSyncTask.buildForAllQueues());
        // Discover if there is anyone connected
        mTasks.register(DiscoverQueueConnectsTask.build());
        // reply back
        MsgTextReply reply = MsgTextReply.build(m.getToPid(), m.getFromPid(), 100, "Discovery started");
        myConsole.send(reply);
    }

    /**
     * Sends two answers: a text rendering of the tracked calls, and the structured list from
     * getStatus(false) as MsgActiveCalls.
     */
    private void doReturnCurrentCallStatus(Msg msg) {

        // Sends the call status to the UI - plain text
        String strResult = oCalls.getStatusAsString();
        MsgTextReply reply = MsgTextReply.build(msg.getFromPid(), msg.getFromPid(), 100, strResult);
        myConsole.send(reply);

        // Sends the call in structured format to the Demux
        List lstCalls = oCalls.getStatus(false);
        myConsole.send(MsgActiveCalls.build(msg, lstCalls));
    }

    private void doDialExtension(MsgDialExtension msg) {
        // The task is registered before the reply is sent, and it is logged last.
        DialExtensionTask task = DialExtensionTask.build(msg);
        mTasks.register(task);
        // Prepare reply
        MsgTextReply reply = MsgTextReply.build(msg.getToPid(), msg.getFromPid(), 100, "Dialing...");
        myConsole.send(reply);

        logger.info("DialExtension: registered task " + task);
    }

    private void doReverseDialExtension(MsgReverseDialExtension msg) {
        // Same sequence as doDialExtension, with the reverse-dial task.
        ReverseDialExtensionTask task = ReverseDialExtensionTask.build(msg);
        mTasks.register(task);
        // Prepare reply
        MsgTextReply reply = MsgTextReply.build(msg.getToPid(), msg.getFromPid(), 100, "Dialing...");
        myConsole.send(reply);
        logger.info("ReverseDialExtension: registered task " + task);
    }

    /**
     * The QueueLog action goes straight into the command queue without a task, and the reply is
     * sent once it is queued, before it has been written to the socket.
     */
    private void doWriteQueueLog(MsgWriteQLog m) {
        String queue = m.getQueue();
        String uniqueid = m.getUniqueid();
        String agent = m.getAgent();
        MsgWriteQLog.Verbs verbo = m.getVerbo();
        String parm0 = m.getParm0();
        String parm1 = m.getParm1();
        String parm2 = m.getParm2();

        // Write the QLog entry
        MgrAction cmd = MgrAction.QueueLog(queue, uniqueid, agent, verbo.toString(), parm0, parm1, parm2);
        cmdQ.pushInFrontKeepOrder(cmd);
        // reply back
        MsgTextReply reply = MsgTextReply.build(m.getToPid(), m.getFromPid(), 100, "QLog written");
        myConsole.send(reply);

        // If we have a second leg and it's mapped, try to copy the event
        WbtId id = WbtId.buildFromLoggingId(uniqueid);
        CallInProgress call = oCalls.calls.fetchChannelIfExistsByWombatId(id);
        if (call != null) {
            MgrAction extra_actions = call.getSecondQLogEntry(cmd);
            if (extra_actions!= null) {
                cmdQ.pushInFrontKeepOrder(extra_actions);
            }
        }
    }

    /**
     * Get a parsed message and checks its contents
     */
    private void processMessagesFromAsterisk() {
        // ---------------------------------------- connecting
        Timer.Context _ctx = this.m_tmr_ast.time();

        // Connecting only happens from DISCONNECTED with a server set. On a connect failure the
        // thread sleeps 500 ms, so console messages wait as well before the next attempt.
        if (state == ManagerStatus.DISCONNECTED) {
            // We need to connect
            if (stServer.length() > 0) {
                try {
                    // A false return (login rejected) leaves the state DISCONNECTED, so the next
                    // call tries again without the 500 ms pause.
                    connectToAsterisk();
                } catch (IOException ex) {
                    int timeBetweenRetries = 500;
                    logger.error("AMI {} - Error connecting.... sleeping {} ms", this.getOwnPid(), timeBetweenRetries);
                    sleep(timeBetweenRetries);
                }
            }
        }

            // ---------------------------------------- listening
        else if (in != null && bri != null) {

            // bri.ready() gates the start of each block, so only data already buffered is read.
            // Once a block starts, readCompleteBlock keeps polling until its blank line or a gap
            // of about 500 ms.
            try {
                // Tries to see if there's something waiting
                while (state == ManagerStatus.CONNECTED && bri.ready()) {
                    AsteriskResponseBlock b = readCompleteBlock();

                    // Adds the block to the multiline read, see if there's something matching
                    obMB.processBlock(b);
                }

                // Checks if we have returned some valid data
                // CallsInProgress has priority, so is to be called first!
                for (ResponseBlocks oValue : obMB.getCompletedElements()) {
                    // Only CALL_EVENT blocks reach the call tracker, and any tasks it asks for are
                    // registered before mTasks.process runs on the same block.
                    if (oValue.blockState == BlockResponseState.CALL_EVENT) {
                        oCalls.processEvent(oValue);

                        // New tasks ?
                        for (AstManagerTask task : oCalls.getTasksRequired()) {
                            mTasks.register(task);
                        }
                    }
                    // Every completed block, call event or not, is offered to the registered
                    // tasks.
                    mTasks.process(oValue);
                }


            } catch (IOException ex) {
                logger.error("IO exception on socket - reconnecting.", ex);
                // The next call of this method then reconnects, as long as stServer is still set.
                stateDisconnected();
            }
        }
        _ctx.stop();
    }

    /**
     * Each attempt starts from scratch: state is set DISCONNECTED (notifying the parent), any old
     * socket is closed, and a new one is opened, which also reads the welcome banner.
     */
    private boolean connectToAsterisk()
            throws IOException {

        stateDisconnected();
        closeSocket();
        openSocket(stServer, inPort);
        logger.warn("Connected to {}:{}", stServer, inPort);

        // Logon
        AsteriskResponseBlock strResponse = null;
        // The login is written and its reply read synchronously here, outside the main loop and
        // the command queue.
        MgrAction login = MgrAction.Login(stUser, stPass, true);
        obMB.register(login);
        sendSocketOutput(login.toString());
        strResponse = readCompleteBlock();
        // Only a Response value equal to "success" in any letter case counts as logged in;
        // anything else leaves the state DISCONNECTED.
        boolean loginOk = strResponse.getResponse().equalsIgnoreCase("success");
        if (loginOk) {
            // Set the blacklist
            for (AmiCallEvt evt : AmiCallEvt.BLACKLISTED_EVENTS) {
                MgrAction block = MgrAction.FilterBlacklist(evt);
                sendSocketOutput(block);
                readCompleteBlock();
            }
            logger.warn("Logged on OK");
            // CONNECTED is set only after every filter reply has been read, so the main loop never
            // processes these replies.
            stateConnected();
        } else {
            logger.error("Error logging on - '" + strResponse.getResponse() + "'");
        }

        return loginOk;
    }

    /**
     * Sends LogOff without waiting for a reply, then closes. An IOException from the write skips
     * the remaining steps and is handled by doDisconnectFromAsterisk.
     */
    private void disconnectFromAsterisk() throws IOException {
        sendSocketOutput(MgrAction.LogOff());
        closeSocket();
        stServer = "";
        stateDisconnected();
        logger.warn("Disconnected  from Asterisk");
    }

    /**
     * Any failure, such as an unresolvable host or a connect taking longer than
     * MAX_CONNECT_TIMEOUT ms, is rethrown as one IOException carrying host, port, timeout and the
     * cause's text.
     */
    private void openSocket(String server, int port)
            throws IOException {
        try {
            sock = new Socket();
            InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(server), port);
            sock.connect(addr, MAX_CONNECT_TIMEOUT);

            in = sock.getInputStream();
            out = sock.getOutputStream();
            isr = new InputStreamReader(in, SrvTools.UTF8);
            bri = new BufferedReader(isr);

            // Read the welcome block
            String welcomeBanner = readSocketResponse_blocking();
            dataSourceType = AmiVersion.build(welcomeBanner);

            if (dataSourceType == AmiVersion.UNKNOWN) {
                logger.warn("Unknown AMI version for welcome banner '" + welcomeBanner + "' - Please report to Garlevan.");
            }


        } catch (Exception ex) {
            throw new IOException("Error TCP connecting to: "
                    + server + ":" + port
                    + " timeout: " + MAX_CONNECT_TIMEOUT + "ms\n"
                    + U.stringifyException(ex));
        }
    }

    /**
     * Closes the reader chain first and the raw socket last; errors are logged, not thrown, so
     * run's finally block goes on to unregister the metrics.
     */
    public void closeSocket() {
        try {
            if (bri != null) {
                bri.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (sock != null && sock.isConnected()) {
                sock.close();
            }
        } catch (Throwable ex) {
            logger.error("Exception trying to close resources", ex);
        }
    }

    /**
     * Returns null when nothing is buffered; otherwise it returns one line without its terminator.
     */
    private String readSocketResponse()
            throws IOException {
        String strOut = null;
        if (bri.ready()) {
            strOut = bri.readLine();

        }
        return strOut;
    }

    /**
     * Polls readSocketResponse up to 50 times with 10 ms pauses, so it gives up after roughly 500
     * ms plus read time and returns "". A timeout and a real blank line give the same result.
     */
    private String readSocketResponse_blocking()
            throws IOException {
        String strOut = null;
        int t = 50;

        while (t > 0) {
            strOut = readSocketResponse();
            if (null != strOut) {
                return strOut;
            }
            // Not present, timeout
            sleep(10);
            t--;
        }

        return "";
    }

    /**
     * Collects lines until an empty one, which ends an AMI message, and adds that empty line too.
     * For example "Response: Success", "Message: Authentication accepted" and "" make one block of
     * three entries; a gap of about 500 ms also ends the block.
     */
    private AsteriskResponseBlock readCompleteBlock()
            throws IOException {
        AsteriskResponseBlock output = new AsteriskResponseBlock();
        String tmp = null;
        long opStartTime = System.currentTimeMillis();
        do {
            tmp = readSocketResponse_blocking();
            output.addEntry(tmp);
        } while (tmp.length() > 0);
        // The number is assigned only after the block is complete.
        output.setSequenceId(blockReadCounter++);
        logIO("BlockRead", opStartTime, output);
        return output;
    }

    /**
     * Returns false instead of throwing, after setting DISCONNECTED, so run can requeue the
     * command and the next read step reconnects.
     */
    public boolean sendSocketMessage(MgrAction amiCommand) {
        boolean output = true;
        Timer.Context _ctx = this.m_tmr_sock.time();
        try {
            sendSocketOutput(amiCommand);
        } catch (IOException ex) {
            stateDisconnected();
            output = false;
        }
        _ctx.stop();
        return output;
    }

    /**
     * Registers the action with obMB before writing it, so the handler already knows the action
     * when its reply arrives.
     */
    public void sendSocketOutput(MgrAction amiCommand)
            throws IOException {
        long opStartTime = System.currentTimeMillis();
        obMB.register(amiCommand);
        sendSocketOutput(amiCommand.toString());
        logIO("BlockWrite", opStartTime, amiCommand);
    }

    /**
     * Encodes as UTF-8 and flushes each message at once. With no open stream it logs and throws
     * IOException, which sendSocketMessage turns into DISCONNECTED.
     */
    public void sendSocketOutput(String strMsg)
            throws IOException {

        // Working with unicode strings
        byte[] bufToSend = strMsg.getBytes(SrvTools.UTF8);

        if (out != null) {
            out.write(bufToSend);
            out.flush();
        } else {
            logger.error("Cannot write on closed socket  - " + strMsg);
            throw new IOException("Out socket not initialized");
        }
    }

    /**
     * Any exception from Thread.sleep is swallowed, so callers need no throws clause.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
    }

    private void stateDisconnected() {
        trackState(ManagerStatus.DISCONNECTED);
    }

    private void stateConnected() {
        trackState(ManagerStatus.CONNECTED);
    }

    /**
     * Every state change, even a repeat of the current state, is sent to the parent as
     * MsgAstMgrStatus, so connectToAsterisk reports DISCONNECTED before each attempt.
     */
    private void trackState(ManagerStatus st) {
        this.state = st;

        myConsole.send(MsgAstMgrStatus.build(getOwnPid(), getParentPid(), st));
        logger.info("New manager status: " + st);
    }

    /**
     * Computes the elapsed milliseconds since opStartTime and puts them in the tag, e.g. a read
     * started 12 ms ago is tagged "BlockRead (optime:12)".
     */
    public void logIO(String tag, long opStartTime, AsteriskResponseBlock oBlock) {
        long duration = System.currentTimeMillis() - opStartTime;
        logIO(tag + " (optime:" + duration + ")", oBlock);
    }

    public void logIO(String tag, AsteriskResponseBlock oBlock) {
        if (logger.isInfoEnabled()) {
            if (!oBlock.isEmpty()) {
                logger.info("{}\n{}", tag, oBlock);
            } else {
                logger.info("{}", tag);
            }
        }
    }

    /**
     * The action is converted to a block only when INFO is enabled, so the conversion is skipped
     * otherwise.
     */
    public void logIO(String tag, long opStartTime, MgrAction oBlock) {
        if (logger.isInfoEnabled()) {
            logIO(tag, AsteriskResponseBlock.buildFromManagerAction(oBlock));
        }
    }

    /**
     * Called once per pass; sends one MsgUpdatedQueueStatus for each queue that the call tracker
     * reports as just updated.
     */
    private void updateMasterWithQueueInfo() {
        for (LiveQueue queue : oCalls.getQueuesJustUpdated()) {
            updateMasterAboutQueue(queue);
        }
    }

    private void updateMasterAboutQueue(LiveQueue queue) {
        MsgUpdatedQueueStatus updqueue = MsgUpdatedQueueStatus.build(this.getOwnPid(), this.getParentPid(), queue);
        myConsole.send(updqueue);
    }

    private void doAmiStatus(MsgAmiStatus msg) {
        // The tracker's dump is copied into a new list before the reply is built.
        List calls = new ArrayList<>();
        calls.addAll(oCalls.dump());

        MsgAmiStatus reply = msg.reply(calls);
        myConsole.send(reply);
    }

    /**
     * Runs through a fresh AmiTesters, independent of this process's own socket; a TechException
     * is reported as ERR, the same as a failed test.
     */
    @Override
    public PbxTestResult serverTest(PbxTestMsg msg) {
        AmiTesters tester = new AmiTesters();
        try {
            return tester.launchServerTest(msg) ? PbxTestResult.OK : PbxTestResult.ERR;
        } catch (TechException e) {
        }
        return PbxTestResult.ERR;

    }

    /**
     * Same pattern as serverTest, for the trunk test.
     */
    @Override
    public PbxTestResult trunkTest(PbxTestMsg msg) {
        AmiTesters tester = new AmiTesters();
        try {
            return tester.launchTrunkTest(msg) ? PbxTestResult.OK : PbxTestResult.ERR;
        } catch (TechException e) {
        }
        return PbxTestResult.ERR;

    }

    /**
     * Same pattern as serverTest, for the endpoint test.
     */
    @Override
    public PbxTestResult endpointTest(PbxTestMsg msg) {
        AmiTesters tester = new AmiTesters();
        try {
            return tester.launchEndpointTest(msg) ? PbxTestResult.OK : PbxTestResult.ERR;
        } catch (TechException e) {
        }
        return PbxTestResult.ERR;
    }
}
