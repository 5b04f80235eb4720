package it.garlevan.tpf;

import it.garlevan.tpf.presentation.html.XssFilter;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers for reading request parameters and for rebuilding client IP and webapp URLs
 * behind a proxy; not instantiable.
 */
public class Web {

    private Web() {

    }

    /**
     * Dato un HttpServletRequest ed il nome di una variabile cui accedere,
     * restituisce il valore di tale variabile, ma verificato e disinfettato con XssFilter.decodePossibleXss().
     *
     * Per le variabili che contengono valori al di fuori del charset HTML (accentate,
     * &quot;, ecc.) va utilizzato il metodo getE().
     *
     * @param request     ServletRequest (HttpServletRequest)
     * @param sNameVar    Nome dell'input HTML da cui leggere.
     * @return            Valore dell'input HTML, se presente, altrimenti stringa vuota.
     */
    public static String get(HttpServletRequest request, String sNameVar) {
        return get(request, sNameVar, "");
    }


    /**
     * Dato un HttpServletRequest ed il nome di una variabile cui accedere,
     * restituisce il valore di tale variabile, ma verificato e disinfettato con XssFilter.decodePossibleXss();
     * se il valore della variabile non viene trovato torna il valore passato come default.
     *
     * Per le variabili che contengono valori al di fuori del charset HTML (accentate,
     * &quot;, ecc.) va utilizzato il metodo getE().
     *
     * @param request     ServletRequest (HttpServletRequest)
     * @param sNameVar    Nome dell'input HTML da cui leggere.
     * @param sDefault    nullo o stringa vuota per indicare che non è previsto un parametro di default.
     * @return            Valore dell'input HTML; se non trovato il valore passato come default.
     */
    public static String get(HttpServletRequest request, String sNameVar, String sDefault) {
        String sRetVal = sDefault;

        // A parameter present but empty still counts as defined, so it returns "" rather than the
        // default.
        if (def(request, sNameVar) == true) {
            sRetVal = request.getParameter(sNameVar);
            // Only a value actually read from the request is filtered; the default is returned as
            // passed, null included.
            sRetVal = XssFilter.decodePossibleXss(sRetVal);
        }

        return sRetVal;
    }


    /**
     * Verifica se una variabile di input HTML è definita, pur potendo
     * essere definita come vuota.
     *
     * @param request     ServletRequest (HttpServletRequest)
     * @param sNameVar    Nome dell'input HTML da cui leggere.
     * @return            true se l'input esiste, altrimenti false.
     */
    public static boolean def(HttpServletRequest request, String sNameVar) {
        boolean bEsito = true;
        if (request.getParameter(sNameVar) == null) {
            bEsito = false;
        }

        return bEsito;
    }


    /**
     * Dato un HttpServletRequest ed il nome di una variabile cui accedere, equivale a U.cint(get(request, sNameVar));
     * restituisce il valore di tale variabile, verificato e disinfettato con XssFilter.decodePossibleXss(),
     * convertito in int, altrimenti 0.
     *
     * Per le variabili che contengono valori al di fuori del charset HTML (accentate,
     * &quot;, ecc.) va utilizzato il metodo getE().
     *
     * @param request     ServletRequest (HttpServletRequest)
     * @param sNameVar    Nome dell'input HTML da cui leggere.
     * @return            Valore dell'input HTML, se valido come intero, altrimenti 0.
     */
    public static int getI(HttpServletRequest request, String sNameVar) {
        // An absent or non-numeric parameter reaches U.cint as "", and the method documents 0 for
        // that case.
        return U.cint(get(request,sNameVar));
    }


    /**
     * Restituisce il valore di una variabile di input HTML
     * allo stesso modo del metodo get, pero' restituendo una stringa
     * valida anche all'interno di un campo INPUT VALUE="".
     *
     * Quindi, cerca di estrarre il valore dalla richiesta,
     * se non lo riesce a trovare, restituisce una stringa vuota.
     *
     * Convertendo le virgolette doppie con i caratteri speciali %2E, la stringa
     * non fa saltare ! :-)
     *
     * @param request     ServletRequest (HttpServletRequest)
     * @param sNameVar    Nome dell'input HTML da cui leggere.
     * @return            Valore dell'input HTML, se presente, altrimenti stringa vuota.
     */
    public static String getE(HttpServletRequest request, String sNameVar) {
        return getE(request, sNameVar, "");
    }

    /**
     * Restituisce un valore da Input HTML -come get- ma con
     * le virgolette doppie sostituite da %2E.
     *
     * @param request     ServletRequest (HttpServletRequest)
     * @param sNameVar    Nome dell'input HTML da cui leggere.
     * @param sDefault    nullo o stringa vuota per indicare che non è previsto un parametro di default.
     * @return            Valore dell'input HTML; se non trovato il valore passato come default.
     */
    public static String getE(HttpServletRequest request, String sNameVar, String sDefault) {
        String sRetVal = get(request, sNameVar, sDefault);

        // The substitution runs after the filter, so every double quote left by the filter becomes
        // %2E, the default value included.
        sRetVal = U.subst(sRetVal, "\"", "%2E");

        return sRetVal;
    }



    /**
     * Restituisce l'indirizzo IP del richiedente,
     * Si preoccupa di individuare il vero IP quando
     * possibile anche in caso di bilanciatore.
     *
     * @param request        L'oggetto richiesta http di Java
     * @return               La stringa con l'IP del client.
     */
    public static String getRealRemoteIp(HttpServletRequest request) {
        String sIP             = "";

        String sHeaderRealIp   = Str.s(request.getHeader("X-Real-IP"));
        String sHeaderClientIP = Str.s(request.getHeader("X-Forwarded-For"));
        String sServerIP       = request.getRemoteAddr();

        // Precedence is X-Real-IP, then the first entry of X-Forwarded-For, then the socket
        // address. Both headers are read as sent, so they only mean something when a proxy sets
        // them.
        if (sHeaderRealIp.length() > 0) {
            // Real IP presente, usiamo direttamente il dato Nginx
            sIP = sHeaderRealIp;
        } else {
            if (sHeaderClientIP.length() > 0) {
                sIP = clientForwardedFor(sHeaderClientIP);
            } else {
                // Caso base, non abbiamo nulla
                sIP = sServerIP;
            }
        }

        return sIP;
    }

    /**
     * Date le informazioni nell'header X-Forwarded-For,
     * restituisce l'indirizzo del client.
     *
     * @param sHeaderClientIP
     * @return
     */
    protected static String clientForwardedFor(String sHeaderClientIP) {
        // Può contenere una lista di IP separata da virgola, trovare il primo è facile
        int iFirstComma = sHeaderClientIP.indexOf(',');
        // A header with no comma is returned whole.
        if (iFirstComma == -1) {
            return sHeaderClientIP;
        }

        return sHeaderClientIP.substring(0, iFirstComma);
    }

    /**
     * Ricava la URL alla webapp corrente, tenendo
     * conto di eventuali rewrite da proxy.
     *
     * @param request
     * @param bLonly   se true, la URL non contiene lo schema.
     * @return
     */
    public static String getWebappUrl(HttpServletRequest request, boolean bLonly) {
        String sHost        = Str.s(request.getHeader("X-Forwarded-Host"));
        String sProtocol    = "";
        String sPort        = "";
        String sLocalDomain = "";
        String sWebapp      = "";

        // X-Forwarded-Host decides which branch runs; without it no forwarded header is read here.
        if (sHost.length() > 0){
            // Abbiamo un bilanciamento da nginx con rewrite, usiamo quello
            sProtocol = Str.s(request.getHeader("X-Forwarded-Proto"));
            sPort     = Str.s(request.getHeader("X-Forwarded-Port"));

            sProtocol    = Str.first(sProtocol, "http");
            // A missing forwarded port falls back on the protocol default, so the port always
            // appears: "https" with no port gives ":443".
            sPort        = ":" + Str.first(sPort, defaultPortFor(sProtocol));
            sLocalDomain = sHost;
            // getWebApp gives "" for the ROOT marker, so the URL does not end with "/ROOT".
            sWebapp      = getWebApp(request);
        } else {
            // Caso base, usiamo solo i dati locali,
            // a nulla servirebbe buscare in altri header
            // visto che la richiesta è diretta al tomcat.
            sProtocol    = request.getScheme();
            // Only port 80 is dropped, even for https; https on 443 still yields ":443".
            if (request.getServerPort() == 80) {
                sPort    = "";
            } else {
                sPort    = ":" + request.getServerPort();
            }
            sLocalDomain = request.getServerName();
            sWebapp      = request.getContextPath();
        }

        // With bLonly true the result starts with "//", a scheme-relative URL.
        if (bLonly == true) {
            // Niente protocollo per la URL, solo il //
            sProtocol = "";
        } else {
            sProtocol += ":";
        }

        return Str.str(sProtocol, "//", sLocalDomain, sPort, sWebapp);
    }

    /**
     * Restituisce solo il nome dell'attuale webapp.
     * Se per qualche motivo non lo riesce a calcolare,
     * restituisce un segnalino ("-").
     *
     * @param request
     * @return
     */
    public static String getWebApp(HttpServletRequest request) {
        String sWebapp = "-"; // Segnaposto in caso di ns. problemi.

        // A null request gives the "-" placeholder and no exception.
        if (request == null) {
            return sWebapp;
        }

        String sForwardedWebapp = Str.s(request.getHeader("X-Forwarded-Webapp"));
        if (sForwardedWebapp.isEmpty()) {
            sWebapp = request.getContextPath();
        } else {
            sWebapp = sForwardedWebapp;
            // Caso speciale ROOT: da rewrite openresty otteniamo la stringa "ROOT" ad indicarlo.
            // A tomcat serve con il suo nome cioè la stringa vuota.
            if (sForwardedWebapp.equals("ROOT")) {
                sWebapp = "";
            }
        }

        return sWebapp;
    }

    /**
     * Ricava l'URL alla webapp corrente, ed alla URI
     * specifica corrente, includendo servlet, path_info e query_string.
     *
     * E.g.:
     * /miaapp/richiestafalsa url=http://localhost:8080/miaapp/RichiestaFalsa?QueryDiTest=Si
     *
     *
     * Solo protocollo, dominio e porta sono omessi:
     * per ottenerli invocare il metodo getWebappUrl().
     *
     * @param request
     * @return tipica url: /webappattuale/servlet/qualsiasittringa/?certe=parms;
     */
    public static String getWebappURI(HttpServletRequest request) {

        // As in getWebApp, "ROOT" is mapped to "", the context path of the root webapp.
        String sWebapp = getWebApp(request);
        String sMiaURI = Str.s(request.getServletPath());
        String sPAth   = Str.s(request.getPathInfo());
        String sQuery  = Str.s(request.getQueryString());

        // The "?" is added only when a query string is present, so there is never a trailing "?".
        Boolean bQueryVuoto = sQuery.isEmpty();

        return Str.str(sWebapp, sMiaURI, sPAth, (bQueryVuoto ? "" : "?"), sQuery);
    }

    /**
     * Compone l'URL come lo vede il web browser, includendo
     * quindi tutti i dati locali sul tomcat: nome server
     * e webapp corrente.
     *
     * @param request
     * @return
     */
    public static  String getLocalURL(HttpServletRequest request) {
        return request.getRequestURL().toString();
    }


    /**
     * Compone la URL come l'ha vede il web browser, includendo
     * quindi tutti i dati locali sul tomcat: nome server
     * e webapp corrente, MESSA ALLA BASE.
     *
     * @param request
     * @return
     */
    public static  String getLocalWebappUrl(HttpServletRequest request) {
        // Reads only local server data and ignores every forwarded header.
        String sProtocol = request.getScheme();
        String sPort;

        if (request.getServerPort() == 80) {
            sPort    = "";
        } else {
            sPort    = ":" + request.getServerPort();
        }
        String sLocalDomain = request.getServerName();
        String sWebapp = request.getContextPath();

        return Str.str(sProtocol, "://", sLocalDomain, sPort, sWebapp);
    }


    /**
     * Restituisce solo l'attuale URI richiesta,
     * tutta  in locale al Tomcat...
     *
     * @param request
     * @return
     */
    public static  String getLocalURI(HttpServletRequest request) {
        return request.getRequestURI();
    }

    /**
     * Restituisce l'IP del proxy, se il nostro
     * IP del tomcat è diverso da quello del client.
     *
     * @param request
     * @return         Una stringa col l'IP del proxy se c'è, altrimenti "".
     */
    public static String getProxyIP(HttpServletRequest request) {
        String sIP             = "";

        String sHeaderRealIp   = Str.s(request.getHeader("X-Real-IP"));
        String sHeaderClientIP = Str.s(request.getHeader("X-Forwarded-For"));
        String sServerIP       = request.getRemoteAddr();

        // The proxy is the socket peer whenever either forwarding header is present; otherwise the
        // result is "".
        if (sHeaderRealIp.length() > 0) {
            // Real IP presente, usiamo direttamente il dato Nginx
            sIP = sServerIP;
        } else {
            if (sHeaderClientIP.length() > 0) {
                sIP = sServerIP;
            }else{
               // Nessun dato utile al tomcat.
            }
        }

        return sIP; // "" se non c'è il proxy
    }

    private static String defaultPortFor(String sProtocol){
        String sPort = "";

        // Any protocol other than https, case-insensitive, maps to 80.
        if (sProtocol.equalsIgnoreCase("https")){
            sPort = "443";
        } else {
            sPort = "80";
        }

        return sPort;
    }

}
