/*
 * Defines public string constants used as keys, one for each kind of item the constant names, such
 * as Asterisk servers, trunks or campaigns; the class holds no state and no methods.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

public class ComboLabels{

    public static final String AsteriskServers = "CBO_ASTSRV";
    public static final String EpTypes = "CBO_EP_ENUM";
    public static final String EndPoints = "CBO_EPs";
    public static final String Trunks = "CBO_TKS";
    public static final String Lists = "CBO_LIS";
    public static final String Campaigns = "CBO_CAMPAIGNS";
    public static final String RschMode = "CBO_RSCH_STATUS";
    public static final String Pace = "CBO_RSCH_STATUS_EXt";
    public static final String TrueFalse = "CBO_TRUE_FALSE";
    public static final String HopperState = "CBO_HOPSTATE";

}
