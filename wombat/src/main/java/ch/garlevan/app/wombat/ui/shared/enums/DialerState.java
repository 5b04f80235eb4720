package ch.garlevan.app.wombat.ui.shared.enums;

/**
 * The Dialer may take a while to boot: we will here define a few dialer states
 */
public enum DialerState {

    /**
     * Boot states are declared in startup order: COLD_BOOT, then WARM_BOOT, then SETUP, then
     * READY.
     */
    UNKNOWN,                   // make sure this is NOT initialized
    COLD_BOOT,                // By default the dialer is in a zero state. It will progress at startup
    WARM_BOOT,                // through the boot steps.
    SETUP,
    READY,
    ;
}
