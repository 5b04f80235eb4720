package ch.garlevan.app.wombat.AMI.Commands.tools;

import ch.garlevan.app.wombat.AMI.CallInProgressHandler;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.AMI.TimedCommandQueue;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;

/**
 *
 *
 * This abstract class represents all the common elements that a worker should
 * AT LEAST TO EXPOSE. It gives also users the way of interacting with the whole store.
 *
 *
 */
public abstract class AstManagerTask {

    /**
     * All shared references are null until setup runs; prepareTask and runTask in subclasses
     * depend on them.
     */
    public TimedCommandQueue            cmdQ                = null;
    public CallInProgressHandler        callsInProgress     = null;
    public MessagingConsole             console             = null;
    public PID                          ownPid              = null;
    public PID                          parentPid           = null;

    public boolean isDecommissioned = false;

    /**
     * Abstract call - should return the current used task ID - useful for debug
     *
     * @return          A unique string reporting ID etc. in human format
     */
    public abstract String  taskName();

    /**
     * Setup this pointers to the common elements
     * current queue and call store.
     *
     * @param cmdQ
     * @param callsInProgress
     * @param console
     * @param ownPid
     * @param parentPid
     */
    public void setup(  TimedCommandQueue cmdQ,
                        CallInProgressHandler callsInProgress,
                        MessagingConsole console,
                        PID ownPid,
                        PID parentPid )
    {
        this.console            = console;
        this.cmdQ               = cmdQ;
        this.callsInProgress    = callsInProgress;
        this.ownPid             = ownPid;
        this.parentPid          = parentPid;
    }

    public void tearDown()
    {
        // Clears every reference, so a torn-down task can no longer push commands or send
        // messages.
        setup(null, null, null, null, null);
    }

    /**
     * The task has done, so this should be removed.
     */
    public void removeThisTask()
    {
        // References are cleared before the flag is set. Any send after this point finds console
        // and cmdQ null.
        tearDown();
        this.isDecommissioned = true;
    }

    /**
     * This method should prepare the internal state ONLY.
     * At this time, we expect that the manager is connected to Asterisk
     * so it may be possible to push messages.
     */
    public void prepareTask()
    {
        // a dummy method never sending anything
    }

    /**
     * This method is used to unique report when an incoming method is for her.
     * Should be overridden if needed.
     *
     * @param uid       An unique Asterisk unique id to be validated
     * @return          true if the response is addressed to here
     */
    public boolean isConcernedOnUid(UnqId uid)
    {
        // default behaviour - never turn true.
        return false;
    }

    /**
     * This method is used to report to the task freshly created if the
     * incoming response is her.
     * Should be overridden if needed.
     *
     * @param responseAID       AID echo from Asterisk
     * @return                  true if the response is right for here
     */
    public boolean isConcernedOnResponse(String responseAID)
    {
        // default behaviour - never turn true.
        return false;
    }

    /**
     * The runtask. Processes a receiving block once it arrives.
     *
     * @param aBlock    a "pure" content of the method received.
     */
    public abstract void runTask(ResponseBlocks aBlock);

    /**
     * Default is a no-op; subclasses override it to link runtime resources to a hopper id.
     */
    public void notifyDiscoveredHopperId(String hopperId, String modk)
    {
        // This will call overridden code to allow some runtime resources
        // associations
    }

    /**
     * Method to create a new instance of a task and returns it ready to be filed
     * into the pool.
     *
     * @return
     */
    public AstManagerTask addNewTaskToQueue() {
        // The default returns null, meaning no follow-up task is created.
        return null;
    }


}
