/*
 * Static helpers for null-safe strings, length-limited strings, duration formatting, lenient
 * number parsing and integer arithmetic. Where input is null, unparsable, divided by zero or below
 * zero after subtraction, they return 0 or "" instead of failing. Note that s(Integer) is an
 * instance method, unlike the other helpers.
 */
package ch.garlevan.app.wombat.ui.shared;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tool box */
public class TU {

    private static final int MIN = 60;
    private static final int HR = MIN * 60;
    private static final int DAY = HR * 24;

    public static String s(String t) {
        if (t == null) return "";
        return t;
    }

    public Integer s(Integer t) {
        if (t == null) return 0;
        return t;
    }

    /**
     * When cutting is needed, the result keeps max minus the tail length characters and then
     * appends the tail, so its length is exactly max. For example, ("abcdefgh", 5, "...") gives
     * "ab...". It throws only when a cut is needed and the tail is longer than max.
     */
    public static String shorten(String s, int max, String tail) {
        s = TU.s(s);
        int tailLen = tail.length();
        if (s.length() <= max) return s;
        if (tailLen > max) throw new IllegalArgumentException("Max: " + max + " Tail length: " + tailLen);
        final StringBuilder sb = new StringBuilder(max + 1);
        sb.append(s, 0, max - tailLen);
        sb.append(tail);
        return sb.toString();
    }

    public static String shortenTrim(String s, int max) {
        // The string is trimmed before its length is measured, so surrounding spaces do not count
        // toward max.
        String q = TU.s(s).trim();
        return shorten(q, max, "");
    }

    /** Shortens a string to at most 253 chars, ending with "..." if cut. */
    public static String sf(String s) {
        return shorten(s, 253, "...");
    }

    /** Formats milliseconds as [d ][h:]mm:ss */
    public static String asDHMS(long milliseconds) {
        // Milliseconds are truncated to whole seconds. 90061000 ms gives 90061 s, which is 1 day,
        // 1 hour, 1 minute and 1 second, shown as "1d 01:01:01". Below one hour the minutes are
        // unpadded, so 65000 ms gives "1:05".
        long secs = milliseconds / 1000;

        if (secs < 0) {
            return "-" + (-secs) + " s.";
        }

        long dd = secs / DAY;
        long hh = (secs - (dd * DAY)) / HR;
        long mm = (secs - (dd * DAY) - (hh * HR)) / MIN;
        long ss = (secs - (dd * DAY) - (hh * HR) - (mm * MIN));

        String t = "";

        if (dd > 0) {
            t += dd + "d ";
            t += t2(hh) + ":" + t2(mm) + ":" + t2(ss);
        } else if (hh > 0) {
            t += hh + ":" + t2(mm) + ":" + t2(ss);
        } else {
            t += mm + ":" + t2(ss);
        }
        return t;
    }

    private static String t2(long l) {
        return (l >= 10) ? ("" + l) : ("0" + l);
    }


    /**
     * Null, empty, non-numeric or out-of-range text all give 0, so callers cannot tell these apart
     * from a real "0".
     */
    public static int cint(String s) {
        if (s == null) { return 0; }
        if (s.isEmpty()) { return 0; }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    public static int asPercent(double percent) {
        return (int) (percent * 100);
    }

    /** Divide safely */
    public static int div(int n, int d) {
        if (d == 0) {
            return 0;
        }
        return n / d;
    }

    /**
     * The numerator is multiplied by 100 before integer division, so (3, 8) gives 37. A divisor of
     * 0 gives 0.
     */
    public static int percent(int fract, int divby) {
        return div(fract * 100,divby);
    }

    /**
     * Build a map with values as keys, n of occurrences as values
     * @param input The map whose values are counted
     * @return  the map of counts
     */
    public static Map countValues(Map<?, ?> input) {
        // The map's values become the keys of the result, so {a:x, b:x, c:y} gives {x:2, y:1}.
        // Null values are counted too, because a HashMap accepts a null key.
        final Map ret = new HashMap();

        for (Object key: input.values()) {
            int v = 0;
            if (ret.containsKey(key)) {
                v = (Integer) ret.get(key);
            }
            ret.put(key, v + 1);
        }
        return ret;
    }

    /**
     * Elements are joined with commas and no spaces, and null elements are written as text, so [1,
     * null, 3] gives "1,null,3".
     */
    public static String intListToStr(List<Integer> sl) {
        final StringBuilder sb = new StringBuilder();
        for (Integer s : sl) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            if (s == null) {
                sb.append("null");
                continue;
            }
            sb.append(s.toString());
        }
        return sb.toString();
    }

    /**
     * Calculate a minus b.
     * @param a
     * @param b
     * @return a - b if positive, otherwise 0
     */
    public static int sub(int a, int b) {
        int diff = a - b;
        if (diff > 0) {
            return diff;
        }
        return 0;
    }

    
    
}
