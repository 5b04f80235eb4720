/*
 * Serializable pair of a component name and its state text; both start as empty strings.
 */
package ch.garlevan.app.wombat.ui.shared.msg.components;

import java.io.Serializable;

public class EpComponentInfo implements Serializable {
    public String name  = "";
    public String state = "";
}
