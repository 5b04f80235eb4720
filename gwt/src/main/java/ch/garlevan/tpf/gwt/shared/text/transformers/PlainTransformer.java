/*
 * Handles the TEXT token, which TextLocalizer also uses for placeholders written without a type
 * prefix, and appends the oracle's translation unchanged.
 */
package ch.garlevan.tpf.gwt.shared.text.transformers;

import ch.garlevan.tpf.gwt.shared.text.TextLocalizerOracle;

/**
 * Base case: translated text without any modification
 */
public class PlainTransformer implements LocalizerTransformer{

    public static final String TOKEN="TEXT";// ${TEXT:ciao}

    @Override
    public String getToken() {
        return TOKEN;
    }

    @Override
    public void append(StringBuilder sb, String key, TextLocalizerOracle oracle) {
        sb.append(oracle.lookup(key));
    }
}
