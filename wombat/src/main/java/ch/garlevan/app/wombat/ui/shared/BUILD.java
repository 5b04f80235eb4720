package ch.garlevan.app.wombat.ui.shared;

public class BUILD {

    public static final String VERSION = "25.02.5";
    public static final String BUILD_N = "38 - 2026.10.22-10:34 - 6735b6ff47d@rel_25_02_m";


    /// Enable or not some development features
    public static final boolean DEVELOPEMENT = false;
    public static final boolean DEBUG_AMI_MSG = false;
    public static final boolean DEBUG_SB_MESSAGES = false;
    public static final boolean DEBUG_GUI_AUTOLOGIN = false;

    /// Enables or disables the metrics library.
    public static final boolean USE_METRICS_LIB = true;

    /// Maximum boost factor as PERCENT (ie: max 5 times the amount of lines required)
    public static final int MAX_BOOST_FACTOR_PRC = 500;


    public String getVersion() {
        return VERSION;
    }

    public String getBuildNo() {
        return BUILD_N;
    }

    /**
     * Derives a short numeric token from the build string, so it changes whenever BUILD_N does;
     * the result is always "cbr=" plus 0..999998.
     */
    public static String getCacheBrk() {
        String cb = BUILD_N;
        // Halving before adding 1 keeps the sum from overflowing at Integer.MAX_VALUE, and the
        // non-negative result of Math.abs stays under 999999 after the modulo.
        int code = Math.abs( cb.hashCode() / 2 + 1 ) % 999999;
        return "cbr=" + code;
    }

}
