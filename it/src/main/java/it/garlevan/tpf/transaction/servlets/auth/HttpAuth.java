package it.garlevan.tpf.transaction.servlets.auth;

import it.garlevan.tpf.Str;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Interpreta la richiesta Http alla ricerca di informazioni di
 * autenticazione delll'utente.
 * 
 * <p>
 * Al momento vengono trattati soltanto
 * richieste in plain-text di tipo Basic.
 */
public class HttpAuth {
    
    /**
     * A missing Authorization header gives NOAUTH. A header that is present but not usable Basic
     * credentials gives AUTHFAILED.
     */
    public static HttpCredentials getCredentials( HttpServletRequest req ) {
        String stAuth = req.getHeader("authorization");

        if ( stAuth == null ) {
            return HttpCredentials.NOAUTH;
        }

        return getPlainAuth(stAuth);

    }

    /**
     * Autenticazione di tipo Basic
     */
    private static HttpCredentials getPlainAuth(String stAuth) {

        if (stAuth != null) {

            StringTokenizer st = new StringTokenizer(stAuth);
            // The scheme name is compared case-insensitively.
            if ( st.hasMoreTokens() && st.nextToken().equalsIgnoreCase("Basic") ) {
                String stCredencials = st.nextToken();
                String stDeco = Str.b64decodeStr(stCredencials);
                // Splits at the first colon only, so the password may contain colons: "bob:a:b"
                // gives login "bob" and password "a:b". Both parts are trimmed.
                int iSep = stDeco.indexOf(":");
                if (iSep != -1) {
                    String stLogin = stDeco.substring(0, iSep).trim();
                    String stPwd = stDeco.substring(iSep + 1).trim();
                    return new HttpCredentials(stLogin, stPwd, HttpCredentials.AuthType.BASIC );
                }
            }
        }

        return HttpCredentials.AUTHFAILED;
    }
}
