package ch.garlevan.app.wombat.ui.shared.enums;

/**
 * Used to track the state of the remote call when it has been checked.
 */
public enum CallUpdate {
    NO_NEWS,
    UPDATED,
    LOST;
}
