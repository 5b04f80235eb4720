package ch.garlevan.app.wombat.ui.shared.enums;

/**
 * Generic status of an entity. Used whenever data regarding that entity
 * needs to be retrieved.
 */
public enum AsteriskEntityState {
    /**
     * States run from DOWN through the syncing steps to UP.
     */
    DOWN,
    NEEDS_SYNCING,
    SYNCING_REQUESTED,
    UP,
}
