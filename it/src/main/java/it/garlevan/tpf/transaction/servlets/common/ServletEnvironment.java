package it.garlevan.tpf.transaction.servlets.common;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LVerb;
import it.garlevan.tpf.transaction.cs.pub.SysProps;
import it.garlevan.tpf.transaction.db.LLHandler;
import it.garlevan.tpf.transaction.servlets.NLH;
import it.garlevan.tpf.transaction.servlets.ParamList;
import it.garlevan.tpf.transaction.servlets.ParseVerboXml;
import it.garlevan.tpf.transaction.servlets.ValidaAttivazione;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contiene l'enviroment della servlet.
 * <p>
 * Tutta la lista dei parametri della servlet con valori predefiniti.
 */
public class ServletEnvironment implements Serializable {

    static final Logger logger = LoggerFactory.getLogger(ServletEnvironment.class);

    /**
     * La tabella dei verbi.
     */
    public Map<String,LVerb> hmVerbi = Collections.EMPTY_MAP;

    public String stJdbcUrl = "";
    public String stJdbcDriver = "";

    public String stLicAppl = "";
    public String stLicUtente = "";
    public String stLicChiavi = "";
    public String stLicDataScad = "";

    public String stPlexId = "";

    public String stTransazioneDiPartenza = "";

    public String stEncodingRequest = "";

    /**
     * Inizializza l'environment a partire dai parametri della servlet.
     * 
     * @param sv La servlet in esecuzione.
     */
    public void init( HttpServlet sv ) throws ServletException {

        logger.warn("Servlet startup - 362p/P");

        ServletContext sc = sv.getServletContext();

        ParamList pL = new ParamList();
        Enumeration enuP = sv.getInitParameterNames();
        while (enuP.hasMoreElements()) {
            String stNK = (String)enuP.nextElement();
            String stVV = sv.getInitParameter(stNK);

            pL.setServletParm(stNK, stVV);
        }

        // Analizzo i parametri
        pL.loadFromFile(sc.getRealPath("/WEB-INF/tpf.properties"));

        stJdbcDriver = pL.getS("JDBC_DRIVER");
        stJdbcUrl = pL.getS("JDBC_URL");

        // Se il driver non e' indicato, lo ricavo dall'URL
        if ( stJdbcDriver.isEmpty() ) {
            stJdbcDriver = SQL.getDriverClassFromUri( stJdbcUrl );
        }
        
        // The plex id must be computed before checkAct, because the licence check passes it to
        // NLH.
        LLHandler llH = new LLHandler();
        llH.process(stJdbcDriver, stJdbcUrl);
        stPlexId = llH.getPlexId();

        SysProps sP = SysProps.getInstance();
        // The licence is checked only when the system properties are not already verified. If it
        // fails, init is held for 1800 s (30 min) and then aborted.
        if ( ! sP.isVerified() ) {
            String stErr = checkAct(pL.getAllValues("LICENZA_ARCHITETTURA"));
            if (stErr.length() > 0) {
                attemptErrorRecovery(stErr, 1800 );
            }
        }

        String stDirVerbi = sc.getRealPath("/WEB-INF/LVerbs/");
        if (stDirVerbi == null) {
            throw new ServletException("The directory /WEB-INF/LVerbs/ does not exist ");
        }
        if (stDirVerbi.length() == 0) {
            throw new ServletException("The directory /WEB-INF/LVerbs/ has no length ");
        }

        // Leggo i parsers dalle directory. Un parser per ogni "verbo" TPF.
        Map hmLoc = new HashMap();
        // Verbs are keyed by their declared name. If two files declare the same name, the later
        // one listed replaces the earlier.
        for (String stFile : U.listFiles(stDirVerbi, ".xml")) {

            LVerb parser = ParseVerboXml.parseVerbo(stFile);

            if (parser != null) {
                hmLoc.put(parser.getName(), parser);
            }
            else {
                logger.warn("The verb in " + stFile + " is incorrect");
            }
        }

        // Rendo la tabella read-only.
        hmVerbi = Collections.unmodifiableMap(hmLoc);

        sc.setAttribute("JDBC_DRIVER", stJdbcDriver);
        sc.setAttribute("JDBC_URL", stJdbcUrl);

        // **********************************************************
        // Lettura paramtri SMTP presenti nel context
        String stSMTPHost = pL.getS("SMTP_HOST");
        String stSMTPAuth = pL.getS("SMTP_AUTH");
        String stSMTPUser = pL.getS("SMTP_USER");
        String stSMTPPass = pL.getS("SMTP_PASSWORD");
        sc.setAttribute("SMTP_HOST", stSMTPHost);
        sc.setAttribute("SMTP_AUTH", stSMTPAuth);
        sc.setAttribute("SMTP_USER", stSMTPUser);
        sc.setAttribute("SMTP_PASSWORD", stSMTPPass);

        if ( sP.getTpfInfo().isDummy() ) {
            SysProps.TpfInfo tI = new SysProps.TpfInfo();
            tI.load(sc);
            sP.setTpfInfo(tI);            
        }
        
        stTransazioneDiPartenza = pL.getS("START_TRANSACTION");

        // Defaults to UTF-8 when PAGE_ENCODING is not set.
        stEncodingRequest = pL.getS("PAGE_ENCODING", "UTF-8");
    }

    public void destroy( HttpServlet sv ) {
        logger.warn("Destroying servlet");
    }

    /**
     * Controlla validita' dei parametri di configurazione.
     * 
     * @param listaCL La lista di tutte le chiavi di attivazione.
     * @return una stringa vuota se tutto ok, altrimenti il messaggio di errore.
     */
    public String checkAct(String[] listaCL) {

        // "NLIC/0" means no keys were configured. Otherwise the first key that validates and
        // passes NLH wins, and an empty string is returned.
        if (listaCL.length == 0) {
            return "NLIC/0";
        }

        String stEsito = "NLIC/1"; // Nessuna licenza
        for (int i = 0; i < listaCL.length; i++) {
            String stCodenza = listaCL[i];
            try {
                ValidaAttivazione vA = new ValidaAttivazione();
                String stVA = vA.setActivationCode(stCodenza);

                logger.warn(stVA);

                stLicAppl = vA.getApplicazione();
                stLicUtente = vA.getUtente();
                stLicChiavi = vA.getChiaviAttivazione();
                stLicDataScad = vA.getDataScadenza();
                
                // Verifica il PlexID
                NLH nlh = new NLH();
                nlh.setData(stLicAppl, stLicUtente, stLicChiavi, stLicDataScad, this.stPlexId);
                nlh.run();

                return "";
            } catch (Exception e) {
                stLicAppl = "";
                stLicUtente = "";
                stLicChiavi = "";
                stLicDataScad = "";
                stEsito = e.toString();
                continue;
            }
        }

        return stEsito;
    }

    /**
     * Format is application/user/keys/expiry. All four parts are empty if no key validated.
     */
    public String getCurrLState() {

        String stRitorno = stLicAppl + "/" + stLicUtente + "/" + stLicChiavi + "/" + stLicDataScad;

        return stRitorno;
    }

    /**
     *
     * Prova un errore recuperabile temporizzato. Il periodo di inibizione deve essere specificato
     * in secondi.
     *
     * @param stErr la stringa di errore da emettere.
     * @param intoSeconds il numero di secondi da aspettare per inibire.
     */
    private void attemptErrorRecovery(String stErr, int intoSeconds) throws ServletException {

        long lStarted = System.currentTimeMillis();
        int iSex = 0;
        // Each pass waits a random 7 to 18 s, so 1800 s gives roughly 100 to 257 log pairs before
        // the final exception.
        while ( ( System.currentTimeMillis() ) < (lStarted + (1000L*intoSeconds)) ) {
            int iWait = U.randomInt(7000, 18000);
            iSex++;
            logger.error("Error: " + stErr);
            logger.error("Attempting error recovery #" + iSex + "...");
            U.waitMs(iWait);
        }

        // Al termine dell'attesa fa fallire l'inizializzazione.
        throw new ServletException(stErr);
    }

}
