package ch.garlevan.tpf.gwt.shared.text;

/**
 * Oracle that reports what string has to be associated to a tag.
 *
 */
public interface TextLocalizerOracle {

    /**
     * Returns the string to be used for LOC tag.
     * @param tag
     * @return the associated string
     */
    String lookup(String tag);

}
