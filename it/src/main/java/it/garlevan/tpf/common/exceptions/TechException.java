package it.garlevan.tpf.common.exceptions;

/**
 * Una condizione tecnica impedisce all'applicazione di svolgere l'azione richiesta.
 *
 * Il messaggio relativo viene comunicato all'utente non localizzato.
 *
 */
public class TechException extends TpfException {
    private String stInfo;

    /**
     * The text lives in stInfo; getMessage on Throwable returns null, so callers read it through
     * toString.
     */
    public TechException(String st) {
        stInfo = st;
    }

    @Override
    public String toString() {
        return stInfo;
    }
}
