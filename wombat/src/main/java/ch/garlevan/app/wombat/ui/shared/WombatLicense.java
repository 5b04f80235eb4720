package ch.garlevan.app.wombat.ui.shared;

import ch.garlevan.app.wombat.ui.shared.msg.ClientReadyMsg;

/**
 * Provides the right place to check virtual channels etc. istance is available
 * in UI and non UI classes.
 */
public class WombatLicense {

    /**
     * Created eagerly as the single shared instance; fields are public and mutable, so every
     * reader sees updates made by loadFromMsg.
     */
    private static WombatLicense instance = new WombatLicense();
    
    private WombatLicense() {}
    
    public static WombatLicense getInstance() {
        return instance;
    }
    
    // License data
    public String plexId = "";
    public int channels = 0;

    
    public void loadFromMsg(ClientReadyMsg msg) {
        
        
        // Values are copied only when the message flag is set; otherwise earlier values, or "" and
        // 0 by default, are kept.
        if (msg.l_v) {
            plexId = msg.l_px;
            channels = msg.l_ch;
        }
        
    }
}
