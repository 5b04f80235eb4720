/*
 * Serializable trunk snapshot holding a name, maximum and free channel counts, and a state. A new
 * instance reads as DOWN with zero channels.
 */
package ch.garlevan.app.wombat.ui.shared.msg.components;

import ch.garlevan.app.wombat.ui.shared.enums.AsteriskEntityState;

import java.io.Serializable;

public class TrunkStatusInfo implements Serializable {
    public String trunkName = "";
    public int maxChannels  = 0;
    public int freeChannels = 0;
    public AsteriskEntityState state = AsteriskEntityState.DOWN;
}
