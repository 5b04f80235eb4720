/*
 * Handles the LC token: it looks up the key through the oracle and appends the translation in
 * lowercase.
 */
package ch.garlevan.tpf.gwt.shared.text.transformers;

import ch.garlevan.tpf.gwt.shared.text.TextLocalizerOracle;

/**
 *  Returns the string with the character lowercase.
 */
public class LowercaseTransformer implements LocalizerTransformer {
    /**
     * TextLocalizer registers transformers in a map keyed by this token, so it must differ from
     * the other transformers' tokens.
     */
    static final String TOKEN="LC"; // ${LC:TEXT}

    @Override
    public String getToken() {
        return TOKEN;
    }

    @Override
    public void append(StringBuilder sb, String key, TextLocalizerOracle oracle) {
        sb.append(oracle.lookup(key).toLowerCase());
    }
}
