package ch.garlevan.tpf.gwt.shared.containers;

/**
 * Descrive un valore che può essere reso come
 * localized string.
 *
 */
public interface LocalizedVal {
    
    /**
     * Manda il nome localizzato da usare per la local translation
     */
    public String asLocalizedLabel();
    
}
