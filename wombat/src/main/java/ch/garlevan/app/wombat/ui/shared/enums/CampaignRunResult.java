/*
 * Outcomes of one campaign run, each pairing a label key with a color name returned through the
 * LocalizedVal and ColoredVal interfaces. Constants fall into groups: reasons no call could be
 * placed, limits that capped the number of calls, outcomes of placing calls, and dialer lifecycle
 * events.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.ColoredVal;
import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

import java.io.Serializable;

public enum CampaignRunResult implements LocalizedVal, ColoredVal, Serializable {

    NO_LICENSES("cmprun_result_no_licenses", "red"),
    NO_ENDPOINTS_FOR_RUN("cmprun_result_no_endpoints", "OrangeRed"),
    NO_TRUNKS_FOR_RUN("cmprun_result_no_trunks", "IndiaRed"),
    NO_CHANNELS_ON_TRUNK("cmprun_result_no_trunk_channels", "LightBlue"),
    NO_EP_FOUND_WITH_FREE_CHANNELS("cmprun_result_no_ep_channels", "CornflowerBlue"),
    ALL_LICENSED_CHANNELS_USED("cmprun_result_no_lic_channels", "CadetBlue"),
    LIMITED_BY_EP_SIZE("cmprun_result_limited_ep", "DarkGreen"),
    LIMITED_BY_LICENSED_CHANS("cmprun_result_limited_lic", "DarkOliveGreen"),
    LIMITED_BY_TRUNK_RATE("cmprun_result_limited_trunk", "DarkSeaGreen"),
    LIMITED_BY_ACTUAL_FETCH("cmprun_result_limited_fetch", "LimeGreen"),

    /**
     * Results not caused by a missing resource: no calls wanted, none fetched, or calls placed.
     */
    CALLS_NOT_NEEDED("cmprun_result_no_calls_needed", "LightGrey"),
    NO_CALLS_FETCHED("cmprun_result_no_calls_fetched", "DarkSlateGrey"),
    CALLS_PLACED("cmprun_result_calls_placed", "GoldenRod"),

    DIALER_STOPPED("cmprun_result_dialer_stopped", "black"),
    DIALER_STARTED("cmprun_result_dialer_started", "magenta"),
    DIALER_CRASHED("cmprun_result_dialer_crashed", "purple"),

    ;

    private final String label;
    private final String color;

    /**
     * Both fields are final and set once here; asDecodedColor and asLocalizedLabel return them
     * unchanged.
     */
    CampaignRunResult(final String label, final String color) {
    	this.label = label;
    	this.color = color;
    }

	@Override
	public String asDecodedColor() {
		return color;
	}

	@Override
	public String asLocalizedLabel() {
		return label;
	}

}
