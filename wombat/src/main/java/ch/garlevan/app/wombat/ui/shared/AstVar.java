/*
 * Holds fixed string names used as keys, so other code must match these exact values. FAX_PREFIX
 * and AMD_PREFIX are the leading parts of FAX_FILE and of the AMD_MODE, AMD_EXTRA and AMD_FILE
 * names.
 */
package ch.garlevan.app.wombat.ui.shared;

public class AstVar {

    public static final String HOPPER_ID = "WOMBAT_HOPPER_ID";
    public static final String DIALING_NUMBER = "WOMBAT_DIALING_NUMBER";
    public static final String DIALING_LIST = "WOMBAT_DIALING_LIST";
    public static final String RETRY_NO = "WOMBAT_RETRY_NO";
    public static final String MULTINUMBER = "MULTINUM";
    public static final String BLACKLISTED_UNTIL = "BLACKLISTED_UNTIL";
    public static final String BLACKLISTED_CANCEL = "BLACKLISTED_CANCEL";
    public static final String WOMBAT_QUEUED_ON = "WOMBAT_QUEUED_ON";

    /// AMD calculation settings
    public static final String AMD_MODE = "AMD_MODE";
    public static final String AMD_EXTRA = "AMD_EXTRA";
    public static final String AMD_FILE = "AMD_FILE";
    public static final String FAX_FILE = "FAX_FILE";

    public static final String FAX_PREFIX = "FAX_";
    public static final String AMD_PREFIX = "AMD_";
}
