/*
 * Holds upper-cased key/value pairs taken from a call record and replaces ${KEY} placeholders in a
 * string with those values. Keys are case-insensitive, and unknown keys expand to an empty string.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * We use objects like ${GSM}, such stuff needs to be expanded
 * on a string basis. Let's do that calculation here
 */
public class ElementExpander {

    Map<String, String> mData = new HashMap<>();

    public ElementExpander setAttribute(String key, String value) {
        // Keys are upper-cased, and when a key is set twice the last value wins.
        mData.put(key.toUpperCase(), value);
        return this;
    }

    public String getS(String key) {
        key = key.toUpperCase();
        if (mData.containsKey(key)) {
            return mData.get(key);
        } else {
            return "";
        }
    }

    public void addCallRecord(CallRecord call) {

        for (CallRecordAttribute callAttr : call.getAttributeListForAsterisk()) {
            setAttribute(callAttr.getAttrName(), callAttr.getAttrValue());
        }

        // NUM is set after the call's own attributes, so an attribute with that name is
        // overwritten; LST is set only when the call has a list.
        setAttribute("NUM", call.getNumber());
        CallList cl = call.getListId();
        if (cl!=null) {
            setAttribute("LST", cl.getName());
        }
    }

    /**
     * The reluctant match takes the shortest ${...}, so a string with two placeholders yields two
     * separate keys.
     */
    Pattern p = Pattern.compile("\\$\\{(.+?)\\}", Pattern.CASE_INSENSITIVE);

    public String interpolate(String str) {
        Matcher m = p.matcher(str);
        int i = 0;
        // At most 100 replacements are made, which ends the loop when a value itself contains a
        // placeholder. For example, with GSM=123, "Call ${gsm}" looks up GSM and becomes "Call
        // 123".
        while (m.find() && (i++) < 100) {
            String key = m.group(1);
            String val = getS(key);
            // Every occurrence of the exact placeholder text is replaced, then matching restarts
            // on the new string.
            str = str.replace("${" + key + "}", val);
            m = p.matcher(str);
        }

        return str;
    }

    public static ElementExpander build(CallRecord call) {
        ElementExpander ee = new ElementExpander();
        ee.addCallRecord(call);
        return ee;
    }
}
