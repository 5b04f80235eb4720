/*
 * Abstract dialer engine: subclasses supply state tracker wiring, campaign start and control, the
 * run loop, a dump and agent reservation, while the base reads the licensed channel limit.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignRunCtrl;

import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

public abstract class WombatBrain {

    public abstract void setStateTracker(WombatStateTracker st);

    public abstract void startCampaign(Campaign camp);

    public abstract void controlHopperCampaign(CampaignRunCtrl cmd, HopperCampaign hopp);

    public abstract void run();

    public abstract String dump();

    /**
     * Returns the channel limit set in the license.
     *
     * @return the "wbt_channels" license attribute
     */
    public int getMLC() {
        // Delegates to the static reader, so code without an instance gets the same value.
        return getMxLC();
    }

    public static int getMxLC() {
        // Reads the license attribute on every call, with no caching.
        return LicEntry.getAttributeValue(
                SysProps.getInstance().getLicenses(),
                "wbt_channels");
    }

    /**
     * Reserves an agent.
     *
     * @return a result code
     */
    public abstract int reserveAgent(String devicet);
}
