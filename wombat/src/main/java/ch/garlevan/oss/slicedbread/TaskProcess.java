package ch.garlevan.oss.slicedbread;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * A process run by the MessagingConsole on its own thread. Its PIDs and console are set by
 * MessagingConsole.register() before run() starts.
 */
public abstract class TaskProcess implements Runnable {

    private PID ownPid = null;
    private PID parentPid = null;
    private MessagingConsole console = null;

    void init(MessagingConsole console, PID ownPid, PID parentPid) {
        this.console = console;
        this.ownPid = ownPid;
        this.parentPid = parentPid;
    }

    @Override
    public abstract void run();

    public PID getOwnPid() {
        return ownPid;
    }

    public PID getParentPid() {
        return parentPid;
    }

    public String getProcessDescription() {
        return ownPid == null ? null : ownPid.getDescr();
    }

    public String getParentDescription() {
        return parentPid == null ? null : parentPid.getDescr();
    }

    public MessagingConsole getConsole() {
        return console;
    }
}
