package ch.garlevan.tpf.gwt.shared.messages;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Informs the panel on the change of status in a security panel.
 */
@SuppressWarnings("serial")
public class SecurePanelMsg extends TpfMsg implements IsSerializable {

    /**
     * These commands describe panel registration and selection changes, plus user updates.
     */
    public enum SecurePanelCommands implements IsSerializable {
        PANEL_REGISTERED,
        PANEL_SELECTED,
        PANEL_UNSELECTED,
        PANEL_UNREGISTERED,
        USER_UPDATED
    }

    /** The command we send back to the panels */
    public SecurePanelCommands cmd= null;

    
    /**
     * Built already marked OK and with no toPanel set, so it stays an empty string.
     */
    public static SecurePanelMsg build(SecurePanelCommands cmd) {
        SecurePanelMsg m= new SecurePanelMsg();
        m.cmd= cmd;
        m.responseStatus= SvcStatus.OK;
        return m;
    }

    
}
