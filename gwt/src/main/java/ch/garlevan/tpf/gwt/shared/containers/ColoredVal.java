package ch.garlevan.tpf.gwt.shared.containers;

/**
 * Descrive un valore che ha un colore
 */
public interface ColoredVal {

    /**
     * Restituisce il codice del colore.
     *
     * @return il colore
     */
    public String asDecodedColor();
}
