/*
 * Defines two constants that tell one controller kind from the other.
 */
package ch.garlevan.tpf.gwt.srv.servlets;

public enum ControllerType {

    GARLEVAN_GWT_CONTROLLER,
    CONTROLLER_OVER_HTTP

}
