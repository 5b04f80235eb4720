/*
 * Eight attribute names of a call as plain constants with no behaviour.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

public enum TextCallAttrs {

    NUM, N_RETRY, LIST, STATE, EXTSTATE, CAMPAIGN, RUNNAME, ATTR;

}
