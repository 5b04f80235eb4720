package ch.garlevan.app.wombat.ui.shared;

/** Messaggio con timestamp di invio. Utile per determinare per esempio se un messaggio
 * e' una reazione a un altro oppure se e' stato inivato prima.
 */
public interface WithEventTime {
    /**
     * Compared between messages to tell whether one was sent before or after another.
     */
    long getTimestamp();
}
