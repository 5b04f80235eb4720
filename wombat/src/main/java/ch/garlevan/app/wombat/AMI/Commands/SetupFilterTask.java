/*
 * Registers a blacklist filter in Asterisk for each event in AmiCallEvt.BLACKLISTED_EVENTS and
 * waits until every one has been acknowledged. prepareTask sends one FilterBlacklist action per
 * event and records its action ID. runTask strikes off the IDs found in each reply and removes the
 * task once none remain.
 */
package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sets up blacklist event filters in Asterisk,
 *  one for each blacklisted event.
 *  The task ends once every filter request has been answered.
 *  
 */
public class SetupFilterTask extends AstManagerTask {
    public static final Logger logger = LoggerFactory.getLogger(SetupFilterTask.class);

    /**
     * Holds the action IDs still awaiting a reply, and doubles as the routing test in
     * isConcernedOnResponse.
     */
    public Set<String> myActionID = new HashSet<String>();

    
    @Override
    public boolean isConcernedOnResponse(String ActionID) {
        return myActionID.contains(ActionID);
    }
    
    
    @Override
    public String taskName() {
        return "SetupFilterTask " + myActionID;
    }

    
    @Override
    public void prepareTask() {
        for (AmiCallEvt evt : AmiCallEvt.BLACKLISTED_EVENTS) {
            MgrAction mgr = MgrAction.FilterBlacklist(evt);
            myActionID.add(mgr.getActionID());
            cmdQ.push(mgr);            
        }
    }
    

    @Override
    public void runTask(ResponseBlocks blocks) {
        for (AsteriskResponseBlock ars : blocks.asList()) {
            String aid = ars.getActionID();
            // Removing an ID that is absent or already removed changes nothing, so a repeated
            // reply does not affect the count.
            myActionID.remove(aid);
        }
        if (myActionID.isEmpty()) removeThisTask();
    }    
  
    
    
    public static SetupFilterTask build() {
        return new SetupFilterTask();
    }
    
}
