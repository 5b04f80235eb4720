/*
 * Asks Asterisk for the status of one queue and tallies its members by state. prepareTask queues a
 * QueueStatus action for the queue named in the incoming message and keeps that action's ID, so
 * isConcernedOnResponse routes only that reply to runTask. runTask walks the QueueMember events of
 * the reply and sorts each member into free, paused, on call or lost. It then passes the totals to
 * sendMsg and removes the task.
 */
package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.MsgQueryQueueStatus;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;

import it.garlevan.tpf.U;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryQueueStatus extends AstManagerTask {
    /**
     * These values are matched against a member's Status field in runTask. Ringing, ring-in-use
     * and on-hold members fall into no bucket and only raise the total.
     */
    public static final int ASTSTATUS_AGENT_UNKNOWN = 0;
    public static final int ASTSTATUS_AGENT_IDLE = 1;
    public static final int ASTSTATUS_AGENT_INUSE = 2;
    public static final int ASTSTATUS_AGENT_ONCALL = 3; 
    public static final int ASTSTATUS_AGENT_INVALID = 4; 
    public static final int ASTSTATUS_AGENT_UNAVAILABLE = 5;
    public static final int ASTSTATUS_AGENT_RINGING = 6;
    public static final int ASTSTATUS_AGENT_RINGINUSE = 7;
    public static final int ASTSTATUS_AGENT_ONHOLD = 8;
    
    public static final Logger logger = LoggerFactory.getLogger(QueryQueueStatus.class);    
    MsgQueryQueueStatus msg = null;
    private String myActionID = "";
    
    
    @Override
    public boolean isConcernedOnResponse(String ActionID) {
        // Until prepareTask has set an action ID, no response is claimed by this task.
        if (myActionID.length()>0) {
            return myActionID.equalsIgnoreCase(ActionID);
        } else return false;
    }

    @Override
    public String taskName() {
        return "QueryQueueStatus / Q:"+msg.getQueueName();
    }

    @Override
    public void prepareTask() {
        MgrAction a = MgrAction.QueueStatusForQ(msg.getQueueName() );
        // This ID is what isConcernedOnResponse compares incoming replies against.
        myActionID = a.getActionID();
        cmdQ.pushInFront(a);
    }

    @Override
    public void runTask(ResponseBlocks blocks) {
        int total=0, free=0, paused=0, onCall=0, lost=0;
        if (blocks.blockState==BlockResponseState.OK) {
            List< AsteriskResponseBlock> list = blocks.asList();
            for (AsteriskResponseBlock blk : list) {
                if (blk.getEvent().equalsIgnoreCase("QueueMember")) {
                    // We have a queue member!
                    int p = U.cint(blk.getSafe("Paused"));
                    // Any Paused value above zero counts as paused. The flag only matters for idle
                    // or unknown members, because busy members are counted as on call whatever it
                    // says.
                    boolean thePaused = (p>0);
                    
                    boolean theDynamic = blk.getSafe("Membership").equalsIgnoreCase("dynamic");
                    int theStatus = U.cint(blk.getSafe("Status"));
                    String location = blk.getSafe("Location");
                    
                    // Example: Status 1 with Paused 1 adds one to paused, Status 1 with Paused 0
                    // adds to free, Status 3 adds to onCall, Status 5 adds to lost, and Status 6
                    // adds only to total.
                    if (theStatus==ASTSTATUS_AGENT_IDLE || theStatus==ASTSTATUS_AGENT_UNKNOWN) {
                        if (thePaused) {
                            paused++;
                        } else {
                            free++;
                        }
                    } else if (theStatus==ASTSTATUS_AGENT_ONCALL || theStatus==ASTSTATUS_AGENT_INUSE) {
                        onCall++;
                    } else if (theStatus==ASTSTATUS_AGENT_UNAVAILABLE || theStatus==ASTSTATUS_AGENT_INVALID) {
                        lost++;
                    }
                    total++;
                    
                    logger.info("Member:{} Pau:{} Dyn:{} Sta:{}",location, thePaused, theDynamic, theStatus);
                    logger.info("=> nFree:{} nPau:{} nSpk:{} nNotLog:{}", free, paused, onCall, lost);
                }
            }
        } else {
            // On any non-OK state the counters stay at zero, and sendMsg below is still called
            // with those zeros.
            logger.error("Weird state: {}", blocks.blockState);
        }
        
        logger.info("Total members for Q:{} Members:{} Free:{}", msg.getQueueName(), total, free);
        sendMsg(-1, msg.getQueueName(), total, free, paused, onCall, lost);        
        
        removeThisTask();
    }
    
    
    public void sendMsg(int id, String qName, int total, int free, int paused, int onCall, int lost) {
        // Queue status updates are not sent.
    }
    
    public static QueryQueueStatus build(MsgQueryQueueStatus msg) {
        QueryQueueStatus o = new QueryQueueStatus();
        o.msg = msg;
        return o;
    }
    
}
