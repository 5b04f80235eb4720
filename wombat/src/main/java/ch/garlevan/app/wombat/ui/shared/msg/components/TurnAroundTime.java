/*
 * Serializable bean that stores three integer turnaround values behind getters and setters. All
 * three start at 0, and toString prints them in 1, 5, 15 order.
 */
package ch.garlevan.app.wombat.ui.shared.msg.components;

import java.io.Serializable;

/**
 * Holds the turnaround times over 1, 5 and 15 minutes.
 */
public class TurnAroundTime implements Serializable {
    private int time_1_min   = 0;
    private int time_5_min   = 0;
    private int time_15_min  = 0;

    public int getTime_1_min() {
        return time_1_min;
    }

    /**
     * The setters store values as given, with no range check, so negative or out-of-range numbers
     * pass through unchanged.
     */
    public void setTime_1_min(int time_1_min) {
        this.time_1_min = time_1_min;
    }

    public int getTime_5_min() {
        return time_5_min;
    }

    public void setTime_5_min(int time_5_min) {
        this.time_5_min = time_5_min;
    }

    public int getTime_15_min() {
        return time_15_min;
    }

    public void setTime_15_min(int time_15_min) {
        this.time_15_min = time_15_min;
    }

    @Override
    public String toString() {
        return "TurnAroundTime{" +
                "time_1_min=" + time_1_min +
                ", time_5_min=" + time_5_min +
                ", time_15_min=" + time_15_min +
                '}';
    }
}
