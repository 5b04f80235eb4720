package it.garlevan.tpf.web;

import it.garlevan.tpf.Web;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Classe di comodo per ottenere i dati dall'oggetto <code>HttpServletRequest</code>
 * Contiene utility per recuperare parametri
 *
 */
public class Rq {

    /**
     * Ottiene il valore della chiave richiesta senza problemi.
     *
     * @param oRequest
     * @param sKey
     *
     * @return
     */
    @Deprecated
    public static String getS( HttpServletRequest oRequest, String sKey ) {
        // The lookup is delegated to Web.get.
        return Web.get(oRequest, sKey);
    }

    /**
     * Ottiene il valore della chiave richiesta senza problemi.
     *
     * @param oRequest
     * @param sKey
     *
     * @return
     */
    @Deprecated
    public static int getI( HttpServletRequest oRequest, String sKey ) {
        return Web.getI(oRequest, sKey);
    }

    /**
     * Ottiene il valore di un campo per una mappa html.
     *
     * @param oRequest
     * @param sKey
     *
     * @return
     */
    public static String formNameVal( HttpServletRequest oRequest, String sKey ) {
        // The value is HTML-escaped for use inside a double-quoted attribute; the key is written
        // as is.
        return " name=\"" + sKey + "\" value=\"" + escapeAttr( getS( oRequest, sKey ) ) + "\" " ;
    }

    private static String escapeAttr( String s ) {
        // A null value is passed back as null, which then prints as "null" in the attribute.
        if ( s == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( s.length() );
        for ( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch ( c ) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    ////////////////////////////////////////////
    // Campi standard
    ////////////////////////////////////////////

    /**
     * Chiave "req_ipaddr"
     */
    public static final String REQUEST_IPADDR = "req_ipaddr" ;
    /**
     * Chiave "req_time"
     */
    public static final String REQUEST_TIME = "req_time" ;

    /**
     * Ottieni la lista dei parametri della richiesta,
     * insieme a "req_ipaddr" e "req_time" come da costanti statiche.<br><br>
     *
     * @param oRequest
     *
     * @return
     */
    public static Map<String,String> getReqParms( HttpServletRequest oRequest ) {

        Map<String,String> hmRet = new HashMap<>() ;

        // Multi-valued parameters give a single string, whatever Web.get returns for that key.
        for (String key : Collections.list(oRequest.getParameterNames())) {
            hmRet.put( key, Web.get(oRequest, key ));
        }

        // Aggiungo solite cose
        hmRet.put( REQUEST_IPADDR, Web.getRealRemoteIp(oRequest) );
        // The time is Date.toString() in the server's default time zone.
        hmRet.put( REQUEST_TIME, ""+new Date() );

        return hmRet;
    }

}
