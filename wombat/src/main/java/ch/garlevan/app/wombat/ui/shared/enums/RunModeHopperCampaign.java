/*
 * Names the states of a campaign in the hopper and gives each one a live flag, a display colour
 * and a label key through the LocalizedVal and ColoredVal interfaces. isLive marks five of the
 * nine states as live. getStates filters values() by that flag, so its two possible lists split
 * all nine constants between them, with none in both.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.ColoredVal;
import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

import java.util.ArrayList;
import java.util.List;

public enum RunModeHopperCampaign implements LocalizedVal, ColoredVal {

    UNSAVED, REMOVE, RUNNABLE, RUNNING, PAUSED, ERROR, COMPLETED, IDLE, WRONG_TIME;

    /**
     * True for RUNNABLE, RUNNING, PAUSED, IDLE and WRONG_TIME; UNSAVED, REMOVE, ERROR and
     * COMPLETED fall to default and stay false.
     */
    public boolean isLive() {
        boolean live = false;
        switch (this) {
            case RUNNABLE:
            case RUNNING:
            case PAUSED:
            case IDLE:
            case WRONG_TIME:
                live = true;
                break;
            default:
                break;
        }
        return live;
    }

    /**
     * Keeps declaration order, e.g. getStates(false) gives UNSAVED, REMOVE, ERROR, COMPLETED; the
     * list is a new raw ArrayList each call.
     */
    public static List<RunModeHopperCampaign> getStates(boolean live) {
        List l = new ArrayList();
        for (RunModeHopperCampaign rhc : RunModeHopperCampaign.values()) {
            if (rhc.isLive() == live) {
                l.add(rhc);
            }
        }
        return l;
    }

    @Override
    public String asDecodedColor() {
        switch (this) {
            case RUNNABLE:
                return "blue";
            case RUNNING:
                return "green";
            case PAUSED:
                return "gray";
            case IDLE:
                return "gold";
            case WRONG_TIME:
                return "maroon";
            case COMPLETED:
                return "black";
            case ERROR:
                return "red";
            case REMOVE:
                return "violet";
            default:
                return "pink";
        }
    }

    @Override
    public String asLocalizedLabel() {
        switch (this) {
            case RUNNABLE:
                return "rmhct_runnable";
            case RUNNING:
                return "rmhct_running";
            case PAUSED:
                return "rmhct_paused";
            case IDLE:
                return "rmhct_idle";
            case WRONG_TIME:
                return "rmhct_wronttime";
            case COMPLETED:
                return "rmhct_completed";
            case ERROR:
                return "rmhct_error";
            case REMOVE:
                return "rmcht_remove";
            default:
                return name();
        }
    }
    
}
