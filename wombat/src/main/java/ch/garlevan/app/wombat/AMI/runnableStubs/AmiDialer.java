/*
 * Drives an AMI process over a message console from the calling thread, for manual call tests.
 * startAMI registers the process, sends it a connect request and blocks until the manager reports
 * CONNECTED, then optionally starts channel discovery. dial sends a dial request, and stopAMI asks
 * the process to stop and waits for it to end. Every wait goes through waitForMsg with one of the
 * WaitFor predicates, which consume messages arriving on this object's own PID. startAMI must run
 * before dial, since dial sends to the ami PID that startAMI sets.
 */
package ch.garlevan.app.wombat.AMI.runnableStubs;

import ch.garlevan.app.wombat.AMI.AmiHeadFactory;
import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.app.wombat.messages.MsgAstMgrStatus;
import ch.garlevan.app.wombat.messages.MsgConnectToAsterisk;
import ch.garlevan.app.wombat.messages.MsgDialExtension;
import ch.garlevan.app.wombat.messages.MsgStartChannelDiscovery;
import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.tools.SrvTools;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessEnded;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Questo serve per collaudare due cose:
 * - se e' possibile effettuare le chimate in assoluto
 * - se e' possibile attraverso un centralino remoto / in fake mode.
 * 
 */
public class AmiDialer {
    
    /**
     * Static, so every instance and subclass sends and receives through this one console.
     */
    static final MessagingConsole mconsole = MessagingConsole.getConsole();
    static final Logger logger = LoggerFactory.getLogger(AmiDialer.class);

    public AmiDialer() { }
        
    /**
     * Set when each instance is constructed by registering the current thread; this PID is the
     * sender of every message built here and the mailbox that waitForMsg reads.
     */
    public PID myPID = mconsole.registerExistingThread("Zarro");
    /**
     * Stays null until startAMI registers the process; stopAMI does nothing while it is null.
     */
    public PID ami = null;
        
    public void startAMI(String host, int port, String userName, String pwd, boolean discover ) {
        // The host string picks, through SrvTools.getAmiType and AmiHeadFactory, the head
        // implementation the new process wraps; the same host is also sent in the connect message
        // below.
        ami = mconsole.register(myPID, "AMI-1", AmiHeadFactory.getAmiHead(SrvTools.getAmiType(host)));
        // If no CONNECTED status arrives within the 5000 ms wait below, waitForMsg throws
        // AssertionError, so discovery is never requested after a failed connect.
        mconsole.send( 
            MsgConnectToAsterisk.build(myPID, ami, 
                host,
                port,
                userName,
                pwd,
                5, //attempts
                50) );
            
        // Wait a maximum of 5 seconds for manager to connect
        waitForMsg(new WaitForManagerConnected(), 5000);
            
        // Start channel discovery
        if ( discover )
            mconsole.send( MsgStartChannelDiscovery.build(myPID, ami) );
    }


    public void dial(String chText, String ext, String ctx, int womId ) {
        // The three empty strings are passed as they stand; womId is the id that
        // WaitForCallConnected and WaitForCallTerminated later match against.
        MsgDialExtension go = MsgDialExtension.build(myPID, ami, chText, 30000, womId, "", "", "", ext, ctx);
        mconsole.send( go );                
        logger.info("Direct Dialling on {}: {}", ami, chText);    
    }
    
    public void stopAMI() {
        if ( ami != null ) {
            mconsole.send( MsgPleaseStop.build(myPID, ami));
            // Any MsgProcessEnded ends the wait, whichever process it names; if none arrives in
            // 5000 ms an AssertionError is thrown after the stop request has already gone out.
            waitForMsg(new WaitForProcessEnded(), 5000);            
        }
    }

    
    public void send(Msg msg) {
        mconsole.send(msg);
    }

    /**
     * Polls this object's mailbox in 100 ms slices until the deadline and returns the first
     * message the predicate accepts; every other message received meanwhile is logged and dropped,
     * so later waits never see it. For example, with 5000 ms and a silent console the loop makes
     * about 50 receive calls, then throws AssertionError.
     */
    public Msg waitForMsg(WaitFor wf, int millisecondamsg) throws AssertionError {
        long startTime = System.currentTimeMillis();
        Msg msg;
        long deadline = startTime + millisecondamsg;
        try {
            while (System.currentTimeMillis() < deadline ) {
                msg = mconsole.receive(myPID, 100);
                if ( msg != null ) {
                    long lapse = System.currentTimeMillis() - startTime;
                    if ( wf.matches(msg) ) {
                        logger.warn(" > FOUND: " + msg.toString() + " ["+lapse+"]");
                        return msg;
                    } else 
                        logger.warn(" ! WAIT : " + msg.toString() + " ["+lapse+"]");
                }        
            }
        } catch (InterruptedException iex) {
            logger.error("Interrupted?", iex);
            // Restoring the interrupt flag lets callers see it; the loop is left at once and the
            // method still ends by throwing AssertionError.
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("Predicate "+wf.toString()+" not satisfied in " + millisecondamsg +" ms");
    }

    
    /**
     * Predicate over incoming messages; waitForMsg calls matches once per received message and
     * stops at the first true.
     */
    public static abstract class WaitFor {
        public abstract boolean matches(Msg m);
    }
    
    
    public static class WaitForCallTerminated extends WaitFor {

        final int wombatid;
        
        public WaitForCallTerminated(int wombatid) {
            this.wombatid = wombatid;
        }
        
        @Override
        public boolean matches(Msg m) {
            if ( m instanceof MsgUpdatedCallStatus ) {
                MsgUpdatedCallStatus um = (MsgUpdatedCallStatus)m;
                // Only UPDATED notices for this call id count; a match also needs the current
                // state to be no longer live according to HopperState.isLive.
                if ( um.wombatId == wombatid && um.update == CallUpdate.UPDATED ) {
                    if ( ! HopperState.isLive(um.curStatus) ) {
                        return true;
                    }
                }
            }
            return false;
        }        
    }
    

    public static class WaitForCallConnected extends WaitFor {
        final int wombatid;        
        public WaitForCallConnected(int wombatid) {
            this.wombatid = wombatid;
        }
        
        @Override
        public boolean matches(Msg m) {
            if ( m instanceof MsgUpdatedCallStatus ) {
                MsgUpdatedCallStatus um = (MsgUpdatedCallStatus)m;
                if ( um.wombatId == wombatid && um.update == CallUpdate.UPDATED ) {
                    // Unlike the terminated predicate, this needs exactly the CONNECTED state, not
                    // merely a state that is or is not live.
                    if ( um.curStatus == HopperState.CONNECTED ) {
                        return true;
                    }
                }
            }
            return false;
        }                
    }
    
    public static class WaitForManagerConnected extends WaitFor {
        @Override
        public boolean matches(Msg m) {
            if ( m instanceof MsgAstMgrStatus ) {
                MsgAstMgrStatus sm = (MsgAstMgrStatus)m;
                if ( sm.getManagerStatus() == AstManagerProcess.ManagerStatus.CONNECTED) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public static class WaitForProcessEnded extends WaitFor {
        @Override
        public boolean matches(Msg m) {
            // Accepts any process-ended message, regardless of which process it concerns.
            if ( m instanceof MsgProcessEnded ) {
                return true;
            }
            return false;
        }
    }
}
