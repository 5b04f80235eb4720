/*
 * States of a response block; every state except IN_PROGRESS is built closed, which isClosed
 * reports.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

public enum BlockResponseState {
    IN_PROGRESS(false), // is not closed, is not filled
    ASTERISK_ERROR(true),
    OK(true),
    CALL_EVENT(true),
    STALE(true),
    ;

    private boolean closed = false;

    BlockResponseState(boolean f) {
        closed = f;
    }

    public boolean isClosed() {
        return closed;
    }
}
