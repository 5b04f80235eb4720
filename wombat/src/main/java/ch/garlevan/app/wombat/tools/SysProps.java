package ch.garlevan.app.wombat.tools;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.util.Collections;
import java.util.List;

/**
 * Various system properties
 *
 */
public class SysProps {
    public static final String WD_AUTH_TOKENS_PROPERTY = "wd.auth.tokens";
    public static final String WD_AUTH_CORS_ORIGIN = "wd.auth.cors";
    public static final String WD_CORE_PAUSE = "wd.core.pause";

    /** Default core pause, used when no valid value is set in the system properties */
    public static final int CORE_DEFAULT_PAUSE_MS = 200;
    public static final int CORE_MINIMUM_PAUSE_MS = 10;

    /**
     * Read the security tokens from the {@link SysProps#WD_AUTH_TOKENS_PROPERTY} system property
     */
    public static List<String> readSecurityTokens() {
        return readSecurityTokens(System.getProperty(WD_AUTH_TOKENS_PROPERTY));
    }

    /**
     * Split a comma-based list of tokens and return a list with the content.
     */
    protected static List<String> readSecurityTokens(String value) {
        // An unset property becomes an empty string here, so unset and blank values both give an
        // empty list.
        String tokenListStr = Str.s(value).trim();
        if (tokenListStr.isEmpty()) {
            return Collections.emptyList();
        } else {
            // Tokens are split on commas only; the order is kept, and the first token is the
            // default one.
            return Str.split(tokenListStr, ",");
        }
    }

    /**
     * Return the default token (the first one in the list, or empty string if none)
     */
    public static String getDefaultAuthToken() {
        List<String> tokens = readSecurityTokens();
        if (tokens.isEmpty()) {
            return "";
        } else {
            return tokens.get(0);
        }
    }

    /**
     * Read the {@value #WD_CORE_PAUSE} system property, and if not present,
     * use the default value
     */
    public static int getWdCorePause() {
        return getWdCorePause(System.getProperty(WD_CORE_PAUSE));
    }

    /**
     * Parse a core pause value; if missing or zero, use the default value
     * {@value #CORE_DEFAULT_PAUSE_MS}, and never go below {@value #CORE_MINIMUM_PAUSE_MS}
     */
    protected static int getWdCorePause(String value) {
        // Non-numeric input is taken by U.cint; when that yields 0 it falls back to the default
        // below.
        int res = U.cint(Str.s(value).trim());

        if (res == 0) {
            res = CORE_DEFAULT_PAUSE_MS;
        } else if (res < CORE_MINIMUM_PAUSE_MS) {
            res = CORE_MINIMUM_PAUSE_MS;
        }

        return res;
    }

    /**
     * Return the value to use for the Access-Control-Allow-Origin
     */
    public static String getCorsOrigin() {
        String ret = System.getProperty(WD_AUTH_CORS_ORIGIN);
        if (!Str.some(ret)) {
            // With no property set, any origin is allowed.
            ret = "*";
        }
        return ret;
    }

}
