package ch.garlevan.app.wombat.ui.shared.enums;

/**
 * Gives a name to the status of a Channel in the monitor list of Asterisk calls.
 * It is used internally, to control WHO sets the CallerID,
 * and in the GUI to tell what calls needs a delivering
 */
public enum AmiChannelOwnership {

    /**
     * Channels revealing this status have not been validated yet.
     */
    UNKNOWN,

    /**
     * Set while a channel is being validated, between UNKNOWN and one of the final ownership
     * values.
     */
    NOW_CHECKING,

    /**
     * The call is under our control, we surely have the job open
     */
    WOMBAT,

    /**
     * This channel computed originated from a call set by Wombat,
     * BUT it does not contains the same identifiers.
     *
     * Examples:
     *
     * A queue commands a callback - then the wild channel originated by Wombat
     * is added into the Queue, and without Wombat having any info about that.
     *
     * Similar injection on list of channels could happen anytime. FROM NON-WOMBAT SOURCES,
     * EVEN OUT FROM APIS THAT APPEAR WITH EXTENSION "s" or AGENTS.
     */
    WOMBAT_DEPENDENT,

    /**
     * Calls that have not been accepted by Wombat are set as NON-wombat.
     * Those calls MUST be hang up - a fingerprint has been found but the call is not valid.
     * Calls may be left unmovedNow should stay untouched UNLESS we are very sure somebody
     * else is currently performing actions on them.
     */
    NON_WOMBAT,



    /**
     * The lone semicolon keeps the constant list closed, so new values can be added above it
     * without touching the terminator.
     */
    ;
}
