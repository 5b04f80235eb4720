package ch.garlevan.app.wombat.dialer;

import it.garlevan.tpf.Str;

import java.util.HashMap;
import java.util.Map;

/**
 * Filter a string contaning a list of attributes that you need to log.
 *
 * This class will define an attribute config contaning
 * done with a separated list of attrs
 *  - Normal attribute
 *  - attribute!  -> feature
 *  - attribute$  -> IVR
 */
public class QLogAttributes {

    public static final String IS_FEATURE = "!";
    public static final String IS_IVR = "$";

    public enum LogAs {
        DONTLOG, IVR, FTR, VAR
    };


    Map<String, LogAs> attrTypes = new HashMap<>();
    
    
    /**
     * Names are separated by whitespace; a trailing ! marks a feature, otherwise a trailing $
     * marks IVR, else plain variable. Example "CODE! MENU$ NAME" gives CODE=FTR, MENU=IVR,
     * NAME=VAR.
     */
    public QLogAttributes(String attrList) {
        String attrs[] = attrList.split("\\s");

        for (String s: attrs) {
            LogAs attrType = LogAs.VAR;
            if (s.endsWith(IS_FEATURE)) {
                attrType = LogAs.FTR;
                s = s.substring(0, s.length() - IS_FEATURE.length());
            } else {
                if (s.endsWith(IS_IVR)) {
                    attrType = LogAs.IVR;
                    s = s.substring(0, s.length() - IS_IVR.length());
                }
            }

            // Skips empty tokens from repeated spaces and bare markers such as a lone "!".
            if (s.length()>0) {
                attrTypes.put(normalizeAttrName(s), attrType);
            }
        }
    }


    /**
     * Names not configured resolve to DONTLOG, matched trimmed and upper-case.
     */
    private LogAs logType(String attrName) {
        String attr = normalizeAttrName(attrName);
        if (attrTypes.containsKey(attr)) {
            return attrTypes.get(attr);
        } else {
            return LogAs.DONTLOG;
        }
    }

    public boolean isDefined(String attrName) {
        return logType(attrName) != LogAs.DONTLOG;
    }

    public String infoType(String attrName) {
        return logType(attrName).name();
    }


    private String normalizeAttrName(String s) {
        return Str.s(s).trim().toUpperCase();
    }
}
