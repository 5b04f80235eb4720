/*
 * Holds one named attribute of a call record, flagged as input or output, and converts it to and
 * from a compact text token. build(String) parses tokens such as "^name:value", where a leading
 * "^" marks an output, and both build overloads pass the name and value through keyEncoder and
 * valEncoder; toString writes the same shape back. listToString and stringToList join and split
 * these tokens on single spaces. Static helpers find, replace and remove list entries by name and
 * direction, while equals and hashCode use only direction and name, never the value.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.CallRecordDto;
import ch.garlevan.app.wombat.ui.shared.enums.DispositionVars;

import it.garlevan.tpf.presentation.html.StringEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * This attribute is used to store the properties
 * attached to a call record. It is usually attached
 * to a CallRecord, either an input or an output.
 *
 */
public class CallRecordAttribute {

    private boolean isInput = true;
    private String attrName = "";
    private String attrValue = "";

    /**
     * Prefix marking an output attribute in the text form; build(String) strips it and toString
     * puts it back.
     */
    static final String OUTPUT = "^";

    public CallRecordAttribute() {
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String name) {
        attrName = name;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String value) {
        attrValue = value;
    }

    public boolean getIsInput() {
        return isInput;
    }

    public void setIsInput(boolean isInput) {
        this.isInput = isInput;
    }

    @Override
    public String toString() {
        String value = getAttrValue();
        StringBuilder sb = new StringBuilder();
        if (!getIsInput()) {
            sb.append(OUTPUT);
        }
        sb.append(getAttrName()).append(":");
        // Spaces in the value become underscores so the token survives the space split in
        // stringToList, e.g. value "a b" prints as "name:a_b"; the name is not touched here.
        if (value.contains(" ")) {
            value = value.replace(" ", "_");
        }
        sb.append(value);
        return sb.toString();
    }


    /**
     * Remove the CallRecordAttribute with this name from the list
     * then insert the provided CallRecordAttribute.
     */
    public static void updateAttribute(List<CallRecordAttribute> list, CallRecordAttribute att) {
        // The lookup ignores case and matches direction, so adding input "Foo" replaces input
        // "foo" but not output "foo"; only the first match is removed, so extra duplicates stay.
        CallRecordAttribute t = fetchAttribute(list, att.getAttrName(), att.isInput);
        if (t != null) {
            list.remove(t);
        }
        list.add(att);
    }

    public static CallRecordAttribute fetchAttribute(List<CallRecordAttribute> list, String key, boolean isInput) {
        for (CallRecordAttribute c : list) {
            // Name comparison ignores case, unlike equals; a null key matches nothing, so null is
            // returned.
            if (c.getAttrName().equalsIgnoreCase(key) && c.isInput == isInput) {
                return c;
            }
        }
        return null;
    }

    public static String fetchAttributeValue(List<CallRecordAttribute> list, String key, boolean isInput) {
        CallRecordAttribute c = fetchAttribute(list, key, isInput);
        if (c != null) {
            return c.getAttrValue();
        } else {
            // A missing attribute and one with an empty value both yield "".
            return "";
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (getClass() != other.getClass()) {
            return false;
        } else {
            final CallRecordAttribute t = (CallRecordAttribute) other;
            if (this.isInput != t.isInput) {
                return false;
            } else {
                // The name is compared case-sensitively and the value is ignored, so two
                // attributes differing only in value are equal.
                if ((this.attrName == null) ? (t.attrName != null) : !this.attrName.equals(t.attrName)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the same two fields as equals, keeping equal objects' hashes the same.
        hash = 97 * hash + (this.isInput ? 1 : 0);
        hash = 97 * hash + (this.attrName != null ? this.attrName.hashCode() : 0);
        return hash;
    }

    public static void removeAll(List<CallRecordAttribute> list, boolean isInput) {
        // Matches are collected first and removed afterwards, since removing from the list while
        // iterating it with for-each would throw ConcurrentModificationException.
        List<CallRecordAttribute> toRemove = new ArrayList<CallRecordAttribute>();
        for (CallRecordAttribute x : list) {
            if (x.getIsInput() == isInput) {
                toRemove.add(x);
            }
        }
        list.removeAll(toRemove);
    }

    // Key encoder: strips the separator characters
    private static final StringEncoder keyEncoder = StringEncoder.removeIncluded(OUTPUT + ": ");

    // Val encoder: spaces become underscores
    private static final StringEncoder valEncoder = new StringEncoder(" ", true) {

        @Override
        public void encodeChar(StringBuilder sb, char c) {
            sb.append("_");
        }
    };

    public static CallRecordAttribute build(boolean isInput, String key, String val) {
        // A null key becomes "-" and a null value becomes "", so the result never holds null
        // fields.
        if (key == null) {
            key = "-";
        }
        if (val == null) {
            val = "";
        }
        key = keyEncoder.process(key);
        val = valEncoder.process(val);
        CallRecordAttribute att = new CallRecordAttribute();
        att.setIsInput(isInput);
        att.setAttrName(key);
        att.setAttrValue(val);
        return att;
    }

    public static CallRecordAttribute build(String value) {
        boolean isInput = true;
        // Trace: "^name:a:b" gives an output with name "name" and value "a:b", because only the
        // first colon splits; "flag" gives an input named "flag" with value "".
        if (value.startsWith(OUTPUT)) {
            isInput = false;
            value = value.substring(OUTPUT.length());
        }
        String attrName = value;
        String attrValue = "";
        int pt1 = value.indexOf(":");
        if (pt1 > -1) {
            attrName = value.substring(0, pt1);
            attrValue = value.substring(pt1 + 1);
        }
        return build(isInput, attrName, attrValue);
    }

    public static String listToString(List<CallRecordAttribute> list) {
        if (list == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (CallRecordAttribute entry : list) {
                // The space goes before every entry but the first; a null list gives "".
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(entry.toString());
            }
            return sb.toString();
        }
    }

    public static List<CallRecordAttribute> stringToList(String str) {
        List<CallRecordAttribute> list = new ArrayList<CallRecordAttribute>();
        if (str != null) {
            // String.split turns "" into one empty item, so an empty string yields a one-entry
            // list, and double spaces also produce empty-named entries.
            String[] items = str.split(" ");
            for (String item : items) {
                CallRecordAttribute e = CallRecordAttribute.build(item);
                list.add(e);
            }
        }
        return list;
    }

    public CallRecordDto.CallRecordAttributeDto asDto() {
        CallRecordDto.CallRecordAttributeDto a = new CallRecordDto.CallRecordAttributeDto();
        a.isInput = isInput;
        a.attrName = attrName;
        a.attrValue = attrValue;
        return a;
    }

    public boolean shouldBeAdded(DispositionVars varSet) {
        // ALL accepts every attribute, INPUT only inputs and OUTPUT only outputs; any other
        // constant rejects it, and a null varSet throws NullPointerException at the switch.
        switch (varSet) {
            case ALL:
                return true;
            case INPUT:
                return getIsInput();
            case OUTPUT:
                return !getIsInput();
            default:
                return false;
        }
    }

}
