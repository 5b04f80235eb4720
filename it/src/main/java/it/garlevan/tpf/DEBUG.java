package it.garlevan.tpf;

/**
 * Switch per attivare le diverse funzioni di debug della WebApp
 */
public class DEBUG {


    /**
     * versione corrente di T.P.F.
     */
    public static final String VERSION = "362p";

    /**
     * informazioni di build
     */
    public static final String BUILD_N = "362p - 2023.11.20-17:52 - 8e97dffb1e1@master";

    /**
     * Attiva il log su System.out del log4j (utilita' di debug)
     */
    public static final boolean SYS_LOG_STDOUT = false;


    /**
     * Dump delle informazioni della richiesta HTML
     */
    public static final boolean SYS_LOG_REQUEST = false;


    /**
     * Dump del contenuto contesto interno del T.P.F.
     */
    public static final boolean SYS_DUMP_CONTESTO = false;


    /**
     * Dump delle query SQL eseguite
     */
    public static final boolean SYS_DUMP_SQL = false;

    /**
     * Logging nel log di TC al boot del T.P.F.
     */
    public static final boolean SYS_SIGBOOT = true;


    /**
     * Gestione stampa degli errori runtime.
     * Valori possibili:
     *  L: log su Log4J
     *  S: stampa su System.out
     *  P: stampa come pagina Web HTML
     *  V: scrive nella var di Contesto (_#ErrorStack#_)
     *  E: lancia l'eccezione
     */
    public static final String SYS_DEBUG_TYPE = "P";

    /**
     * attiva la validazione delle action come DEVELOPMENT MODE:
     * non attiva da utilizzare in production!
     */
    public static final boolean SYS_VAL = false;

    /**
     * restart automatico delle applicazioni in caso di errori sistemici
     */
    public static final boolean SYS_RESTART_TPF_ERR = true;

}
