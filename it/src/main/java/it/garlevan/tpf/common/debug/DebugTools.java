/*
 * Static helpers read thread diagnostics from the com.sun.management ThreadMXBean: the current
 * thread's heap allocation in bytes, and a snapshot of every live thread as LThreadInfo with name,
 * state, stack frames as text and held locks. LThreadInfo can also be built from a Thread and its
 * own stack array. It can be searched for frames whose text contains a query, and trimmed to the
 * frames above the last match. DebugTools keeps no state; each call queries the bean afresh.
 */
package it.garlevan.tpf.common.debug;

import com.sun.management.ThreadMXBean;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugTools {

    static final Logger logger = LoggerFactory.getLogger(DebugTools.class);

    private DebugTools() {
    }

    /**
     * Numero di bytes allocati on-heap per la thread corrente
     *
     * @return statistiche con i bytes allocati dalla thread corrente
     */
    public static ThreadStats getCurrentThreadInfo() {
        // The com.sun.management variant of the bean is used because it offers
        // getThreadAllocatedBytes.
        ThreadMXBean threadMxBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();

        ThreadStats threadStats = new ThreadStats();
        long currentThreadId = Thread.currentThread().getId();
        try {
            // A failed read is only logged; threadAllocatedBytes then keeps its default 0, so
            // callers such as LTimer see no allocation instead of an exception.
            threadStats.threadAllocatedBytes = threadMxBean.getThreadAllocatedBytes(currentThreadId);
        } catch (Exception e) {
            logger.warn("Cannot read getThreadAllocatedBytes()",e);
        }
        return threadStats;
    }

    public static class ThreadStats {
        public long threadAllocatedBytes = 0;
    }


    public static List<LThreadInfo> allThreads() {
        ThreadMXBean mxBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();

        // fetch THREAD + STACK-TRACE
        ThreadInfo[] allTI = mxBean.getThreadInfo(mxBean.getAllThreadIds(),true,true);

        List<LThreadInfo> li = new ArrayList<>();

        for (ThreadInfo threadInfo : allTI) {

            li.add(LThreadInfo.build(threadInfo));
        }

        return li;
    }


    public static class LThreadInfo {
        public String name = "";
        public String state = "";
        public List<String> stackTrace = new ArrayList<>();
        public List<String> locks = new ArrayList<>();

        public static LThreadInfo build(final ThreadInfo threadInfo) {
            LThreadInfo CThreadStack =  new LThreadInfo();

            CThreadStack.name = threadInfo.getThreadName();
            // State joins thread state, lock owner name and lock name with '/', for example
            // "BLOCKED/worker-1/java.lang.Object@1b6d3586"; a thread waiting on nothing gives
            // "RUNNABLE/null/null".
            CThreadStack.state = threadInfo.getThreadState().toString() + "/" + threadInfo.getLockOwnerName() + "/" + threadInfo.getLockName();
            for (StackTraceElement ste : threadInfo.getStackTrace()) {
                String stline = ste.toString();

                CThreadStack.stackTrace.add(stline);
            }
            for (MonitorInfo ll : threadInfo.getLockedMonitors()) {
                // Monitors are tagged M: and synchronizers S: so both kinds can share one list.
                CThreadStack.locks.add("M:"+ll.toString());
            }

            for (LockInfo ll : threadInfo.getLockedSynchronizers()) {
                CThreadStack.locks.add("S:"+ll.toString());
            }
            return CThreadStack;
        }

        public static LThreadInfo build(final Thread thread, final StackTraceElement[] elementList) {
            LThreadInfo CThreadStack =  new LThreadInfo();

            // This variant appends the thread id to the name and leaves locks empty, since a plain
            // Thread gives no lock data.
            CThreadStack.name = thread.getName()+"/" + thread.getId();
            CThreadStack.state = thread.getState().toString();
            for (StackTraceElement ste : elementList) {
                String stline = ste.toString();

                CThreadStack.stackTrace.add(stline);
            }
            return CThreadStack;
        }

        @Override
        public String toString() {
            return "LThreadInfo{" +
                    "name='" + name + '\'' +
                    ", state='" + state + '\'' +
                    ", stackTrace=" + stackTrace +
                    ", locks=" + locks +
                    '}';
        }


        /**
         * Scans every frame and keeps the last index whose text contains st, so frames [a, b, a]
         * with query "a" give 2; no match gives -1.
         */
        public int lastFrameFor(String st) {
            int iMaxFound = -1;
            for (int t=0;t < stackTrace.size();t++) {
                if (stackTrace.get(t).contains(st)) {
                    iMaxFound = t;
                }
            }
            return iMaxFound;
        }

        /**
         * Trova il puntatore all'ultimo frame contenente la query (prende la massimo tra le frame segnalate)
         *
         * @param listaQuery testi da cercare nei frame
         * @return indice dell'ultimo frame trovato, oppure -1
         */
        public int lastFrameForAny(String... listaQuery) {
            int iMaxFound = -1;

            for (String st : listaQuery) {
                int i = lastFrameFor(st);
                if (i>iMaxFound) iMaxFound = i;
            }

            return iMaxFound;
        }

        /**
         * Returns a new LThreadInfo with frames from 0 up to, but excluding, the last frame
         * matching any query: a match at index 3 keeps frames 0..2, and no match leaves an empty
         * stack. Name, state and the locks list are shared with this instance, and the stack is a
         * subList view backed by this instance's list.
         */
        public LThreadInfo trim(String... listaQuery) {

            int iMaxFound = lastFrameForAny(listaQuery);

            LThreadInfo CThreadStack =  new LThreadInfo();
            CThreadStack.name = this.name;
            CThreadStack.state = this.state;
            CThreadStack.locks = this.locks;
            CThreadStack.stackTrace = (iMaxFound>-1) ? stackTrace.subList(0, iMaxFound) : Collections.emptyList();
            return CThreadStack;
        }



    }


}
