package ch.garlevan.tpf.gwt.shared;

/**
 * TPF's general utilities
 */
public class GU {

    /** Key for the collection of possible locales */
    public static final String LOCALE_POSSIBLE = "_TpfPossibleLocale";

    /** Key for the currently active collection of translations for the chosen locale.
     * This must be updated whenever the language is changed */
    public static final String LOCALE_TRANSLATION = "_TpfCurrentTranslation";

    /** Key for the active attributes */
    public static final String LOCALE_ATTRS = "_TpfLocaleAttrs";

    /** URL parameter to set a specific locale when invoking the page */
    public static final String LOCALE_URLPARM = "_tpfl";

    /** Label for URL needed for Locale restart */
    public final static String LOCALE_LBL_URL_RESTART = "_TpfUrlForRestart";

    /** Label for storing the lowercase ISO code for the current Locale, like en, fr, de */
    public static final String LOCALE_LBL_CURRENT = "_TpfCurrentLocale";

    /**
     * Cast a string to an int. If it fails, 0 is returned. The original exception is discarded.
     */
    public static final int cint( String stNum ) {
        // Covers both non-numeric text and null, since parseInt throws NumberFormatException for
        // null too. So "abc", "" and null all give 0, and a genuine "0" cannot be told apart from
        // a failure.
        try {
            return Integer.parseInt(stNum);
        } catch ( NumberFormatException e ) {
            return 0;
        }
    }

    /**
     * Short a long string to a shorter string, using a placeholder to denote
     * the cut. The original string is slash at the end.
     */
    public static final String sl(String s, int maxLength, String puntini ) {
        // maxLength must leave room for the placeholder. With "..." (length 3) any maxLength below
        // 3 throws, even when s is already short enough.
        if (maxLength <  puntini.length() ) {
            throw new IllegalArgumentException("MaxLength too short: " + maxLength);
        } else if ( s.length() > maxLength) {
            // The result is exactly maxLength long. Example: "abcdefghij" with maxLength 6 and
            // "..." keeps the first 3 characters and gives "abc...".
            return s.substring(0,maxLength-puntini.length())+puntini;
        } else {
            return s;
        }
    }

    /**
     * Short a long string to a shorter string, using <code>"..."</code> to denote
     * the cut. The original string is then slash at the end.
     */
    public static final String sl( String s, int maxLength ) {
        // Same rules as the three-argument form, so maxLength must be at least 3.
        return sl(s, maxLength, "...");
    }

}
