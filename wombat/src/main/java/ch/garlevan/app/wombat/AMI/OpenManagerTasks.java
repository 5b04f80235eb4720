package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* A Manager Task is used to note down the currently running
* processes, and update them when things happen on the asterisk
* server.
*/
public class OpenManagerTasks {

    final static Logger logger = LoggerFactory.getLogger(OpenManagerTasks.class);

    /**
     * Tasks currently running. Tasks spawned while processing are buffered in newTasks and
     * registered only after the loop, so lstTasks is never changed during iteration except through
     * it.remove().
     */
    List <AstManagerTask> lstTasks = new LinkedList<AstManagerTask>();
    List <AstManagerTask> newTasks = new LinkedList<AstManagerTask>();

    public TimedCommandQueue cmdQ = null;

    public CallInProgressHandler callsInProgress = null;
    public MessagingConsole console = null;
    public PID ownPid = null;
    public PID parentPid = null;

    public OpenManagerTasks() {
    }

    public void setup(final TimedCommandQueue pcmdQ,
            final CallInProgressHandler pciph,
            final MessagingConsole pconsole,
            final PID powner,
            final PID pparent ) {
        console = pconsole;
        cmdQ = pcmdQ;
        callsInProgress = pciph;
        ownPid = powner;
        parentPid = pparent;
    }

    public void register(final AstManagerTask amt) {
        if (amt != null) {
            logger.info ("New task " + amt.taskName());
            amt.setup(cmdQ, callsInProgress, console, ownPid, parentPid);
            lstTasks.add(amt);
            // The task is added to the list before prepareTask runs. A task that decommissions
            // itself during preparation is removed again straight away.
            amt.prepareTask();

            // Unlike process, spawned tasks collected here are not registered until the next call
            // to process.
            addNewTasksIfNeeded(amt);

            if (amt.isDecommissioned) {
                logger.info ("Removing " + amt.taskName());
                amt.tearDown();
                lstTasks.remove(amt);
            }

        }
    }

    /**
    * This method will process a single response / event
    * by running it on all in progress tasks.
    *
    * This method is responsible for closing a processed task
    * and removing it from the running list
    * @param response
    */
    public void process(final ResponseBlocks response) {
        if (response.asList().isEmpty()) {
            return;
        }

        final String actionId = response.actionId;
        // The unique id of the first block, mapped to its original uid, is used to route events to
        // tasks.
        final UnqId originalUid = response.asList().get(0).getUniqueID();
        final UnqId chUid =  callsInProgress.calls.originalUidFor(originalUid);

        for(Iterator<AstManagerTask>  it = lstTasks.iterator(); it.hasNext(); ){
            AstManagerTask amt = it.next();

            boolean amITaskConcerned = false;

            // Events have UnqID, Responses have actionID
            if (actionId.length() > 0) {
                amITaskConcerned = amt.isConcernedOnResponse(actionId);
            }

            // If action is not interested, let give a chance to the unique ID
            if (!amITaskConcerned) {
                if (chUid.isValid()) amITaskConcerned = amt.isConcernedOnUid(chUid);
            }


            if (amITaskConcerned) {

                amt.runTask(response);

                addNewTasksIfNeeded(amt);

                // This task has finished!
                if (amt.isDecommissioned) {
                    amt.tearDown();
                    it.remove();
                }
            }
        }

        // Start new tasks if we had need to
        while (!newTasks.isEmpty()) {
            // A registered task may add more tasks to newTasks in prepareTask; they are taken in turn.
            register(newTasks.remove(0));
        }

        // Finally we clear the array
        newTasks.clear();

    }

    /**
    * Collects the tasks that a task asks to be added to the queue.
    *
    * @param amt Asterisk manager task to be processed
    */
    private void addNewTasksIfNeeded (final AstManagerTask amt) {
        // Pulls tasks until the task returns null. A task that never returns null would loop
        // forever.
        AstManagerTask newTask = null;

        // Optionally add more tasks if needed
        do {
            newTask = amt.addNewTaskToQueue();
            if (newTask != null) {
                newTasks.add(newTask);
            }
        } while (newTask!=null);
    }

    /**
    * Returns the currently active taks
    * @return
    */
    public List<String> getActiveTasks() {
        final List<String> lls = new LinkedList<String>();
        for(AstManagerTask t: lstTasks) {
            lls.add(t.taskName());
        }
        return lls;

    }

}
