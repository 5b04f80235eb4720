/*
 * Defines two shared string constants, each naming a security key.
 */
package ch.garlevan.tpf.gwt.shared;

public class BasicSecurityKeys {

    public static final String USER_EDITOR = "ADMIN";
    public static final String VIEW_SYSLOG = "SYSLOG";
    
}
