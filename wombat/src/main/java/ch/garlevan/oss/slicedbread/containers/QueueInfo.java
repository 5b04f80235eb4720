package ch.garlevan.oss.slicedbread.containers;

/**
 * One registered mailbox, as listed by MessagingConsole.list().
 */
public class QueueInfo {

    public PID queuePid;

    public QueueInfo(PID queuePid) {
        this.queuePid = queuePid;
    }
}
