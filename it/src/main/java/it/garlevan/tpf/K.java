package it.garlevan.tpf;

/**
 * Costanti utilizzate a livello globale da T.P.F.
 */
public class K {

    /**
     * versione corrente (major) di T.P.F.
     *
     * Il build number e' rappresentato da BUILD_N
     */
    public static final String VERSIONE_ARCHITETTURA = DEBUG.VERSION + "/P";

    /**
     * informazioni di build
     */
    public static final String BUILD_ARCHITETTURA = "TPF " + DEBUG.VERSION + "/P B:" + DEBUG.BUILD_N;

    /**
     * nome del controller del T.P.F. dentro al file di configurazione web.xml
     */
    public static final String TRANSACTION_CONTROLLER = "/tpf";

    /**
     * nome del controller di streaming di file utilitario
     */
    public static final String STREAMING_SERVLET = "/lbs";


    /**
     * directory delle 'tabelle di specifica'
     */
    public static final String PATH_TABELLE = "/WEB-INF/LDec/";

    /**
     * directory in cui cercare i files di internazionalizzazione
     */
    public static final String PATH_I18N = "/WEB-INF/LIntl/";

    /**
     * directory in cui cercare i files di specifica VERBI
     */
    public static final String PATH_VERBI = "/WEB-INF/LVerbs/";

    /**
     * directory delle templates
     */
    public static final String PATH_TEMPLATES = "/WEB-INF/LTempl/";

    /**
     * directory dei vari file di properties
     */
    public static final String PATH_PROPERTIES = "/WEB-INF/";


    /**
     * File di properties con proprieta' addizionali per l'applicazione
     */
    public static final String PATH_PROPS_ADDIZ = "/WEB-INF/tpf.properties";


    /**
     * Nome dei var. di sessione del TPF
     * <p/>
     * TPF_CONTESTO: ottenibile mediante pagina.sessione(K.SESSION_CONTESTO)
     * <p/>
     * Oggetto di tipoContesto utilizzato internamente dal T.P.F.
     */
    public static final String SESSION_CONTESTO = "TPF_CONTESTO";

    /**
     * Nome del var. di sessione che contiene l'elenco degli errori riportati
     * durante l'esecuzione del verbo richiesto
     */
    public static final String SESSION_ERRORI = "TPF_ERRORI";

    /**
     * Nome della variabile di sessione che contiene il decodificatore
     * dinamico dei valori
     */
    public static final String SESSION_DECODER = "TPF_DECODER";

    /**
     * Nome del var di sessione che contiene l'utente loggato al T.P.F.
     */
    public static final String SESSION_USER = "TPF_USER";

    /**
     * Nome del Session-Object che memorizza l'ultima pagina reale che conteneva dati visualizzati
     */
    public static final String SESSION_LAST_PAGE = "TPF_LAST_PAGE";



    /**
     * Chiave della risorsa contenente la stringa di connessione al DB
     */
    public static final String INIT_JDBC_URL = "JDBC_URL";

    /**
     * Chiave della risorsa contenente la classe del driver JDBC
     */
    public static final String INIT_JDBC_DRIVER = "JDBC_DRIVER";


    /**
     * Chiave della risorsa contenente il server SMTP per l'invio della posta elettronica
     */
    public static final String INIT_SMTP_HOST = "SMTP_HOST";
    /**
     * Chiave della risorsa contenente l'abilitazione a SMTP_AUTH
     */
    public static final String INIT_SMTP_AUTH = "SMTP_AUTH";
    /**
     * Chiave della risorsa contenente il nome utente del server SMTP
     */
    public static final String INIT_SMTP_USER = "SMTP_USER";
    /**
     * Chiave della risorsa contenente la password del server SMTP
     */
    public static final String INIT_SMTP_PASSWORD = "SMTP_PASSWORD";
    /**
     * Chiave della risorsa contenente la porta SMTP a cui inviare la posta
     */
    public static final String INIT_SMTP_PORT = "SMTP_PORT";
    /**
     * Chiave della risorsa contenente l'abilitazione a SSL
     */
    public static final String INIT_SMTP_USE_SSL = "SMTP_USE_SSL";
    /**
     * Chiave della risorsa contenente l'indirizzo di 'from' di default
     */
    public static final String INIT_SMTP_FROM = "SMTP_FROM";
    /**
     * Chiave della risorsa contenente l'abilitazione al debug del
     * dialogo con il server SMTP
     */
    public static final String INIT_SMTP_DEBUG = "SMTP_DEBUG";



    /**
     * Codice della licenza di architettura
     */
    public static final String INIT_LICENZA = "LICENZA_ARCHITETTURA";

    /**
     * Handler custom per l'avvio della transazione
     */
    public static final String INIT_START_TRANS = "START_TRANSACTION";

    /**
     * Encoding delle pagine del TPF
     */
    public static final String INIT_ENCODING = "PAGE_ENCODING";

    /**
     * Encoding di default del TPF
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Indicazione di distribuzione della licenza
     */
    public static final String URL_NOTIFY = "https://licence.vendor.example/licence/notify/";
    /**
     * These service addresses are fixed at compile time, so changing them needs a new build.
     */
    public static final String URL_NOTIFY_ERR = "https://licence.vendor.example/licence/notify-error/";

    /**
     * URL per verificare la raggiungibilita' del servizio licenze
     */
    public static final String URL_CHECK_REACHABILITY = "https://licence.vendor.example/licence/tester-tpf.jsp";


    /**
     * nuova interfaccia con licence 2.0
     */
    public static final String URL_L2_DL = "https://licence.vendor.example/licence/licence2/fetch/";
    /**
     * The fetch and verify endpoints belong to the newer licence interface and sit beside the
     * older notify URLs.
     */
    public static final String URL_L2_CHK = "https://licence.vendor.example/licence/licence2/verify/";


    /**
     * Indica che i commenti del descrittore devono essere presi in considerazione
     * e annessi al'XML generato per iterazione.
     */
    public static final String INIT_XML_DEFAULT = "DEFAULT";

    /**
     * Parametro di richiesta che contiene il nome del verbo da eseguire
     */
    public static final String REQ_VERBO = "TPF_VERBO";

    /**
     * Parametro di richiesta che contiene un parametro arbitrario per il verbo
     */
    public static final String REQ_PARAM = "TPF_XPAR1";

    /**
     * Chiave che indica il verbo di destinazione delle operazioni del controller del verbo corrente
     */
    public static final String CONTESTO_DESTINAZIONE = "SYS_DESTINAZIONE";

    /**
     * Contiene l'indicazione della pagina di login specifica/corrente
     */
    public static final String CONTESTO_LOGIN = "SYS_LOGIN";

    /**
     * contiene l'indicazione che la sessione d eve essere abbandonata prima di tornare alla pagina successiva
     * (alla fine del Controller)
     */
    public static final String CONTESTO_SESSION_ABANDON = "SYS_SESSION_ABANDON";

    /**
     * nome del contenuto da inviare al browser direttamente senza passare dal sistema di pre/post-processing del
     * T.P.F. Il valore assegnato sottoforma di UByteBuffer viene inviato al browser in risposta al verbo richiesto
     */
    public static final String CONTESTO_DIRECT_PRINT = "SYS_DIRECT_PRINT";

    /**
     * indica che il codice di risposta (Status Code reale) della richiesta e'
     *   (opzionale: in sua assenza si riporta "200 OK")
     */
    public static final String CONTESTO_DIRECT_PRINT_RESPONSE_CODE = "SYS_DIRECT_PRINT_RCODE";

    /**
     * nome di default del file da scrivere nel header di ritorno con DIRECT_PRINT
     */
    public static final String CONTESTO_DIRECT_PRINT_FILENAME = "SYS_DIRECT_PRINT_FILENAME";

    /**
     * nome del file (U.ByteBuffer) da inviare al browser direttamente.
     * questo e' il file 'grezzissimo' prima del post-prossing dei filtri
     */
    public static final String CONTESTO_FILE_PRINT = "SYS_FILE_PRINT";

    /**
     * nome (per il browser) del file inviato come CONTESTO_FILE_PRINT
     */
    public static final String CONTESTO_FILE_PRINT_FILENAME = "SYS_FILE_PRINT_FILENAME";

    /**
     * nome del filtro da applicare al file prima di stamparlo (es.: CONTESTO_FILTER_HTML)
     * Deve corrispondere  aun nome oggetto in contesto di un Controller ChainFilter
     */
    public static final String CONTESTO_FILE_PRINT_FILTER = "SYS_FILE_PRINT_FILTER";


    /**
     * Sottoforma di stringa indica il mime-type del prossimo oggetto da inviare al browser
     */
    public static final String CONTESTO_MIME_TYPE = "SYS_MIME_TYPE";

    /**
     * Sottoforma di stringa indica il CHARSET type della stringa HTML (e' possibile averlo
     * a livello di application.pgs direttamente)
     */
    public static final String CONTESTO_ENCODING = "SYS_ENCODING";

    /**
     * Contiene l'URL di chiamata della richiesta attuale
     */
    public static final String CONTESTO_URL_CHIAMATA = "SYS_URL_CHIAMATA";


    /**
     * URL di default della pagina per il protocollo degli errori
     */
    public static final String PAGINA_ERRORE = "$WEBAPP/sys_errore.jsp";

    /**
     * Stato della WebApp nel var. di contesto
     */
    public static final String APPLICATION_SERVLET_STATUS = "TpfServletStatus";

    /**
     * indica che il Servlet e' in inizializzazione
     */
    public static final String SERVLET_STARTUP = "Starting";

    /**
     * indica che il servlet sta chiudendo l'applicazione
     */
    public static final String SERVLET_SHUTDOWN = "Closing";

    /**
     * indica che il servlet e' Attivo
     */
    public static final String SERVLET_ACTIVE = "Active";

    /**
     * Parametro generale per il Debug del T.P.F.: log il contesto per ogni Controller
     */
    public static final boolean SYS_DUMP_CONTESTO = false;

    /**
     * Mime-type di default di tutte le risposte che il T.P.F. genera al browser
     */
    public static final String SYS_DEFAULT_MIME_TYPE = "text/html";


    /**
     * Costanti utili per l'architettura di registrazione delle licenze nell'archivio
     */

    public static final String ARCH_RECORD_VERSIONE = "1";
    /**
     * Record field codes used when storing licences, in the order version, customer, expiry, with
     * "|" between fields. Changing any of these values makes existing archive records unreadable.
     */
    public static final String ARCH_RECORD_CLIENTE = "2";
    public static final String ARCH_RECORD_SCAD = "3";
    public static final String ARCH_RECORD_SEPARATORE = "|";


    /**
     * costanti di sistemaper l'uso del sistema di verifica della legalita' della licenza
     */
    public static final String LIC_APPL = "SYS_LIC_appl";
    /**
     * These are context keys for licence data; the SYS_ prefix matches the other context keys
     * defined in this class.
     */
    public static final String LIC_USER = "SYS_LIC_user";
    public static final String LIC_KEYS = "SYS_LIC_keys";
    public static final String LIC_SCAD = "SYS_LIC_scad";
    public static final String LIC_PLEX = "SYS_LIC_plex";


    /**
     * Encoding UTF8 pagine dinamiche
     */
    public static final String  ENCODING_UTF8 = "UTF-8";
    /**
     * With ENCODING_UTF8 this gives the header value application/json; charset="UTF-8", with the
     * charset quoted.
     */
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_JSON_UTF8 = CONTENT_TYPE_JSON + "; charset=\""+ENCODING_UTF8+"\"";

}
