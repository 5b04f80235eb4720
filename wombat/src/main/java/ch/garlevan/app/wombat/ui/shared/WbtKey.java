/*
 * Lists keys, each paired with a string code. Most codes equal the constant's name, but VIEW_WBT
 * uses "V_WBT".
 */
package ch.garlevan.app.wombat.ui.shared;

public enum WbtKey {
    
    RT("RT"), REPORT("REPORT"), ADMIN("ADMIN"), LIST("LIST"), OPHR("OPHR"),
    CAMP("CAMP"), COPY("COPY"),
    SYSLOG("SYSLOG"),
    
    VIEW_WBT("V_WBT"), LICKEY("LICKEY"), CTRL_WBT("CTRL_WBT");
    
    public final String key;
    
    WbtKey(String key) {
        this.key = key;
    }
}
