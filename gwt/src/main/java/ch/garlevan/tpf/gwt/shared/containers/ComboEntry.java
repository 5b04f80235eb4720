package ch.garlevan.tpf.gwt.shared.containers;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A combo entry simply has a KEY and a DISPLAY component.
 * Both are equal of different, depending on what you choose.
 */
public class ComboEntry implements IsSerializable {

    /**
     * Both fields start empty rather than null, so a ComboEntry built with the empty constructor
     * can be displayed without null checks.
     */
    public String value   = "";
    public String display = "";
    
    /**
     * To save some memory/typing
     */
    public static ComboEntry build(String k, String v) {
        ComboEntry c  = new ComboEntry();
        c.value   = k;
        c.display = v;
        return c;
    }

    /**
     * Needs an empty constructor for GWT
     */
    public ComboEntry() {
    }

    public ComboEntry( int kk, String vv ) {
        // The int key is stored as its decimal text, so new ComboEntry(7, "x") has value "7".
        this.value = ""+kk;
        this.display = vv;
    }

    public ComboEntry( String kk, String vv ) {
        this.value = kk;
        this.display = vv;
    }

}
