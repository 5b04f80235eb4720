package ch.garlevan.app.wombat.dialer.containers;

/**
 * Maintains a reference to the calls and campaigns in the calendar
 *
 */
public class HopperCampCall {

    /**
     * Reference campaign
     */
    public HopperCampaign hopperCampaign = null;

    /**
     * Reference call
     */
    public HopperCall hopperCall = null;

    /**
     * No manual constructor to use
     */
    private HopperCampCall() {
    }

    /**
     * Builds a class with campaign and call reference
     * @param hc Campaign reference
     * @param hcall Call reference
     * @return Full class
     */
    public static HopperCampCall build (HopperCampaign hc, HopperCall hcall) {
        // Either reference may be null here, and toString would then throw.
        HopperCampCall hcc = new HopperCampCall();
        hcc.hopperCampaign = hc;
        hcc.hopperCall = hcall;
        return hcc;
    }

    @Override
    public String toString() {
        return hopperCampaign.toString() + " " + hopperCall.toString();
    }

    
}
