package it.garlevan.tpf.transaction.servlets.auth;

import it.garlevan.tpf.common.containers.LContext;

/**
 * Credenziali di autenticazione di un utente.
 * <p>
 * Tiene conto di diversi cadi di
 * errore, come ad esempio la non presenza di informazioni di autenticazione.
 */
public class HttpCredentials {

    /**
     * Shared instances with an empty login and password. Callers tell them apart by type, not by
     * the strings.
     */
    public final static HttpCredentials NOAUTH;
    public final static HttpCredentials AUTHFAILED;

    static {
        NOAUTH = new HttpCredentials("", "", AuthType.NONE);
        AUTHFAILED = new HttpCredentials("", "", AuthType.FAILED);
    }

    public enum AuthType {
        NONE, FAILED, BASIC;
    };

    public final String login;
    public final String password;
    public final AuthType type;

    public HttpCredentials(String login, String password, AuthType type) {

        this.login = login;
        this.password = password;
        this.type = type;
    }

    /**
     * Copies the credentials into the context under the AUTH_logon and AUTH_password keys.
     */
    public void loadToTpf(LContext lc) {
        lc.putS("AUTH_logon", this.login);
        lc.putS("AUTH_password", this.password);
    }
    
}
