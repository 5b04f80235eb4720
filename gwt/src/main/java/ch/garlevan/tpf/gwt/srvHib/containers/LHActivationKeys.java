/*
 * Empty class: no fields, no methods, no state.
 */
package ch.garlevan.tpf.gwt.srvHib.containers;

public class LHActivationKeys {

}
