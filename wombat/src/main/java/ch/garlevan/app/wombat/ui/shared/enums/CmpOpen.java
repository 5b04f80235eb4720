/*
 * Reasons a campaign is open or closed; isOpen collapses each reason to a boolean, with DUNNO
 * counted as closed.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

public enum CmpOpen {

    DUNNO(false), // just in case
    OPEN(true),
    CLOSE_DAY(false),
    CLOSE_HOUR(false),
    CLOSE_RULE(false), // explicitely closed
    OPEN_RULE(true),// explicitely open
    DEFAULT_OPEN(true),
    DEFAULT_CLOSE(false),

    ;

    public final boolean isOpen;

    private CmpOpen(boolean open) {
        isOpen = open;
    }

}
