/*
 * Serializable snapshot of one endpoint, made only of public fields that callers read and write
 * directly. It holds channel counts, overdial settings, queued calls, agent states and per-state
 * call counts, with no methods and no checks that the counts agree with each other.
 */
package ch.garlevan.app.wombat.ui.shared.msg.components;

import ch.garlevan.app.wombat.ui.shared.enums.AgentQState;
import ch.garlevan.app.wombat.ui.shared.enums.AsteriskEntityState;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EndPointStatusInfo implements Serializable {
    public String epName        = "";
    /**
     * Typed as raw Enum, so a constant of any enum type can be stored here; it stays null until a
     * caller sets it.
     */
    public Enum   epType        = null;
    public AsteriskEntityState state = AsteriskEntityState.DOWN;
    public int maxChannels      = 0;
    public int freeChannels     = 0;
    public int idleChannels     = 0;
    public int channelsOverdialing = 0;
    /**
     * manualOverdial and computedOverdial start at 100, while the other numeric counters start at
     * 0.
     */
    public int manualOverdial   = 100;
    public String modelOverdial = "";
    public int computedOverdial = 100;
    public int usedChannels     = 0;
    public String handBrake     = "";
    public int waiting          = 0;
    public String securityKey   = "";
    /**
     * Each list and map starts as an empty mutable collection, so callers can add entries without
     * a null check.
     */
    public List<String> lQueuedCalls = new ArrayList<>();
    public Map<String, AgentQState> mAgents = new HashMap<>();
    public Map<HopperState, Integer> mCallStatuses = new HashMap<>();
    public List<String> lStatuses = new ArrayList<>();
    public List<String> lAgents = new ArrayList<>();

}
