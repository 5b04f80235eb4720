/*
 * Holds constant build identifiers and a development flag, currently false.
 */
package ch.garlevan.tpf.gwt.shared;

/**
 * Build machinery
 */
public class BUILD  {

    public static final String VERSION = "0.12.8";
    public static final String BUILD_N = "36 - 2021.04.26-22:38";
    public static final boolean DEVELOPEMENT = false;
}
