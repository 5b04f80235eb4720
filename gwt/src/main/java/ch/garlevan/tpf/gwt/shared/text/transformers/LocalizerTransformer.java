package ch.garlevan.tpf.gwt.shared.text.transformers;

import ch.garlevan.tpf.gwt.shared.text.TextLocalizerOracle;

/**
 *
 * The localization transformer takes a ala context-less language
 * token and makes it something useful.
 *
 *
 */
public interface LocalizerTransformer {

    /**
     * Returns back the ID of the token that we are handling.
     * @return the token ID
     */
    String getToken();

    /**
     * Appends the text associated to the key
     * @param sb string builder to append extra text
     * @param key
     * @param oracle the translation lookup
     */
    void append(StringBuilder sb, String key, TextLocalizerOracle oracle);

}
