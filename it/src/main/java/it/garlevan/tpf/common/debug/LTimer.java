/*
 * Records laps: each label call adds an LTable row with the label, the milliseconds and the
 * thread-allocated bytes since the previous label or construction. dump and dumpAsTable print
 * those rows.
 */
package it.garlevan.tpf.common.debug;

import it.garlevan.tpf.common.containers.LTable;

public class LTimer {

    public static final int COL_LBL = 0;
    public static final int COL_TIME = 1;
    public static final int COL_ALLOC = 2;

    long timeLast = 0;
    long allocatedLast = 0;

    LTable ltTempi = new LTable();

    public LTimer() {
        timeLast = System.currentTimeMillis();

        DebugTools.ThreadStats ti = DebugTools.getCurrentThreadInfo();
        allocatedLast = ti.threadAllocatedBytes;


    }


    public long label(String stEtichetta) {
        long lDiff = (System.currentTimeMillis() - timeLast);
        DebugTools.ThreadStats ti = DebugTools.getCurrentThreadInfo();
        // The time is read again after the allocation query, so that query's cost falls in neither
        // lap.
        timeLast = System.currentTimeMillis();

        long lDiffAlloc = ti.threadAllocatedBytes - allocatedLast;
        allocatedLast = ti.threadAllocatedBytes;


        int iLast = ltTempi.numRows();
        ltTempi.putS(iLast,COL_LBL,stEtichetta);
        // The casts to int keep only the low 32 bits of each difference.
        ltTempi.putI(iLast,COL_TIME, (int) lDiff);
        ltTempi.putI(iLast,COL_ALLOC, (int) lDiffAlloc);
        return lDiff;
    }


    public String dump() {
        return ltTempi.dump("LTimer ");
    }

    public String dumpAsTable() {
        return ltTempi.dumpAsTable(75);
    }






}
