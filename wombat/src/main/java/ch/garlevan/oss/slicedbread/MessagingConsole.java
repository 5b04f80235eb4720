package ch.garlevan.oss.slicedbread;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.containers.QueueInfo;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessEnded;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessStarted;
import ch.garlevan.oss.slicedbread.messages.error.MsgErrProcessDied;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one console of this JVM: a FIFO mailbox per registered PID. Processes are started on their
 * own thread by register(); their parent is told when they start, end or die.
 */
public class MessagingConsole {

    static Logger logger = LoggerFactory.getLogger(MessagingConsole.class);

    private static final MessagingConsole console = new MessagingConsole();

    /** Mailboxes in order of registration; guarded by this. */
    private final Map<PID, BlockingQueue<Msg>> queues = new LinkedHashMap<>();

    public static MessagingConsole getConsole() {
        return console;
    }

    /**
     * Returns the PID registered under descr, or registers a mailbox under it for the calling
     * thread. No thread is started.
     */
    public synchronized PID registerExistingThreadByName(String descr) {
        PID pid = findByDescription(descr);
        if (pid == null) {
            pid = new PID(descr);
            addQueue(pid);
        }
        return pid;
    }

    public PID registerExistingThread(String descr) {
        return registerExistingThreadByName(descr);
    }

    /**
     * Registers the process under descr and runs it on a new thread named descr. Once run() is
     * over, the process is deregistered and its parent gets MsgProcessEnded, or MsgErrProcessDied
     * if run() threw.
     */
    public PID register(final PID parent, String descr, final TaskProcess process) {
        final PID pid = new PID(descr);
        addQueue(pid);
        process.init(this, pid, parent);
        send(MsgProcessStarted.build(pid, parent));

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable died = null;
                try {
                    process.run();
                } catch (Throwable th) {
                    died = th;
                    logger.error("Process " + pid + " died", th);
                }
                removeQueue(pid);
                send(died == null ? MsgProcessEnded.build(pid, parent)
                                  : MsgErrProcessDied.build(pid, parent, died));
            }
        }, descr);
        t.setDaemon(false);
        t.start();
        return pid;
    }

    /**
     * The earliest registered live PID with exactly this description, or null.
     */
    public synchronized PID findByDescription(String descr) {
        for (PID pid : queues.keySet()) {
            if (pid.getDescr().equals(descr)) {
                return pid;
            }
        }
        return null;
    }

    public PID whois(String descr) {
        return findByDescription(descr);
    }

    /**
     * Queues the message for its recipient; a null message or a null or unknown recipient is
     * dropped.
     */
    public void send(Msg m) {
        BlockingQueue<Msg> q = (m == null) ? null : queue(m.getToPid());
        if (q == null) {
            logger.debug("Message dropped: " + m);
            return;
        }
        q.add(m);
    }

    /**
     * Takes the oldest message for pid, waiting up to timeoutMs (0 does not wait); null when none
     * came.
     */
    public Msg receive(PID pid, long timeoutMs) throws InterruptedException {
        BlockingQueue<Msg> q = queue(pid);
        if (q == null) {
            Thread.sleep(timeoutMs);
            return null;
        }
        return q.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void addQueue(PID pid) {
        if (!queues.containsKey(pid)) {
            queues.put(pid, new LinkedBlockingQueue<Msg>());
        }
    }

    public synchronized void removeQueue(PID pid) {
        queues.remove(pid);
    }

    public synchronized List<QueueInfo> list() {
        List<QueueInfo> ret = new ArrayList<>();
        for (PID pid : queues.keySet()) {
            ret.add(new QueueInfo(pid));
        }
        return ret;
    }

    /**
     * Forgets every registration and mailbox.
     */
    public synchronized void reset() {
        queues.clear();
    }

    private synchronized BlockingQueue<Msg> queue(PID pid) {
        return (pid == null) ? null : queues.get(pid);
    }
}
