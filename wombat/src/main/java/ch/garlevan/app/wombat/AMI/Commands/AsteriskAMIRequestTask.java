/*
 * Wraps one prebuilt manager action as a task. prepareTask appends the action to the shared
 * command queue. The task then claims only responses whose action id matches the one captured in
 * build. It forwards the first such response block unchanged to the parent process and removes
 * itself. Because isConcernedOnUid always returns false, it never claims events by call unique id.
 */
package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.AsteriskAMIResponse;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskAMIRequestTask extends AstManagerTask {

    public final static Logger logger = LoggerFactory.getLogger(AsteriskAMIRequestTask.class);

    public MgrAction mgrAction = null;
    public String myActionId = "";

    @Override
    public boolean isConcernedOnUid(UnqId uid) {
        return false;
    }

    @Override
    public boolean isConcernedOnResponse(String aid) {
        return myActionId.equalsIgnoreCase(aid);
    }

    @Override
    public String taskName() {
        return "AMI request / AID: " + myActionId;
    }

    @Override
    public void prepareTask() {
        cmdQ.push(mgrAction);
    }

    @Override
    public void runTask(ResponseBlocks aBlock) {
        console.send(AsteriskAMIResponse.build(ownPid, parentPid, aBlock));
        // Removing the task here means a single response block ends it.
        removeThisTask();
    }

    public static AsteriskAMIRequestTask build(MgrAction ma) {
        AsteriskAMIRequestTask task = new AsteriskAMIRequestTask();
        task.mgrAction = ma;
        // The action id is copied at build time, so isConcernedOnResponse can match before
        // prepareTask runs.
        task.myActionId = ma.getActionID();
        return task;
    }

}
