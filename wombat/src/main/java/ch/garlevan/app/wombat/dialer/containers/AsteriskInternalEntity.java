/*
 * Keeps a per-entity state machine tied to the server connection. An entity starts DOWN.
 * asteriskUp moves it to UP, or to NEEDS_SYNCING when needsSyncing says so. getSyncingRequest
 * builds a message and marks it SYNCING_REQUESTED. If no UP arrives within retryAfterMs,
 * getEntityState falls back to NEEDS_SYNCING. Subclasses supply needsSyncing and
 * createSyncingMessage; the base versions return false and null.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.enums.AsteriskEntityState;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

public abstract class AsteriskInternalEntity {
    
    AsteriskEntityState state;
    long syncRequestAt;
    long retryAfterMs;

    public AsteriskInternalEntity() {
        state = AsteriskEntityState.DOWN;
        syncRequestAt = 0;
        retryAfterMs = 5000; // 5 seconds
    }
    
    /**
     * The timeout is checked lazily, only when the state is read. With a request at 1000 ms, a
     * read at 6001 gives a delay of 5001 > 5000 and flips to NEEDS_SYNCING, while a read at 6000
     * does not.
     */
    public AsteriskEntityState getEntityState() {
        if (state== AsteriskEntityState.SYNCING_REQUESTED) {
            long delay = System.currentTimeMillis() - syncRequestAt;
            if (delay > retryAfterMs) {
                state = AsteriskEntityState.NEEDS_SYNCING;
            }
        }
        return state;
    }
    
    public void forceUp() {
        state = AsteriskEntityState.UP; 
    }

    
    public Msg getSyncingRequest(PID who) {
        Msg m = createSyncingMessage(who);
        // The timestamp is reset even when the state is not NEEDS_SYNCING.
        syncRequestAt = System.currentTimeMillis();
        if (state== AsteriskEntityState.NEEDS_SYNCING) {
            state=AsteriskEntityState.SYNCING_REQUESTED;
        }
        return m;
    }
    
    public boolean needsSyncing() {
        return false;
    }
    
    
    public Msg createSyncingMessage(PID who) {
        return null;
    }
    
    public boolean isEntityUp() {
        return (state == AsteriskEntityState.UP);
    }

    /**
     * Has no effect on an entity that is already UP.
     */
    public void asteriskUp() {
        if (!isEntityUp()) {
            if (needsSyncing()) {
                state=AsteriskEntityState.NEEDS_SYNCING;
            } else {
                state = AsteriskEntityState.UP;
            }
        }
    }

    public void asteriskDown() {
        state = AsteriskEntityState.DOWN;
    }

    
}
