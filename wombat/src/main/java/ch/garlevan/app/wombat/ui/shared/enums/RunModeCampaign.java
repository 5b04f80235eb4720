/*
 * Three campaign run modes as plain constants, with no behaviour of their own.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

public enum RunModeCampaign {

    INCOMPLETE, RUNNABLE, OBSOLETE;

}
