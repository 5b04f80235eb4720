/*
 * Serializable holder pairing a server name with its state text; both fields start as empty
 * strings.
 */
package ch.garlevan.app.wombat.ui.shared.msg.components;

import java.io.Serializable;

public class AsteriskSrvStatusInfo implements Serializable {
    public String astName = "";
    public String state = "";
}
