/*
 * Base of every disposition action; getType tells which of the four kinds it is.
 */
package ch.garlevan.app.wombat.dialer.containers.dspActs;

public abstract class DispositionAction {

    public abstract Action getType();

    static public enum Action {
        HTTP, SMTP, ADD_LIST, ADD_RUN
    }
}
