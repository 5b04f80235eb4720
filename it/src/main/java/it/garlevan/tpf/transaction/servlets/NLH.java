/*
 * Sends a licence notification. setData stores the application, customer, key, expiry date and an
 * id, and setN can replace the target URL. run then calls notifica, which builds a pipe-separated
 * D_SYS payload and POSTs it to stURL, retrying with exponential backoff. notifica throws
 * LicenceException when the reply carries an HTTP code of 500 or more, or when the expiry date is
 * more than a day past.
 */
package it.garlevan.tpf.transaction.servlets;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.LicenceException;
import it.garlevan.tpf.common.exceptions.TechException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLH {
	// //////////////////////////////////////////////////////////// 
	// COSTANTI 
	// //////////////////////////////////////////////////////////// 
	static final Logger logger = LoggerFactory.getLogger(NLH.class);
	// //////////////////////////////////////////////////////////// 
	// VARIABILI
	// //////////////////////////////////////////////////////////// 
	String stApplicazione	= "";
	String stCliente		= "";
	String stChiave			= "";
	String stPlexId			= "";
	Date dtDataScadenza		= new Date();
	/**
	 * One day in milliseconds: 1000*60*60*24 = 86,400,000, which fits in int arithmetic before
	 * widening to long.
	 */
	long GIORNO 			= 1000 * 60 * 60 * 24;
	/**
	 * Minimum gap, in ms, that run requires since lastRun before notifying again once lastRun is
	 * non-zero.
	 */
	long limiteUso			= (1 * GIORNO);
	long lastRun			= 0;
	String stURL = "https://licence.vendor.example/licence/notify/";
	
	/** Costruttore */
	public NLH () {}
	
	/** Setta i dati senza storare */
	public void setData(String stApplicazione, String stCliente, String stChiave, String dataScadenza, String stPlexId) {
		this.stApplicazione 	= stApplicazione;
		this.stCliente			= stCliente;
		this.stChiave			= stChiave;
		// Parsed with pattern yyyy-MM-dd; notifica formats it back with the same pattern for the
		// payload.
		this.dtDataScadenza		= U.stringToDate(dataScadenza, "yyyy-MM-dd");
		this.stPlexId			= stPlexId;
	}
	
	/** Sposta l'URL di notifica */
	public void setN(String stURL) {
		this.stURL = stURL;
	}
	
	/**
	 * Esegue la notifica.
	 * <br>Se non e' mai stata eseguita notifica subito, altrimenti solo quando
	 * dall'ultima esecuzione e' passato piu' di {@code limiteUso}.
	 */
	public void run() throws LicenceException {
		// The int passed to notifica records which branch fired: 0 when lastRun is zero, otherwise
		// 1.
		if (lastRun  == 0) {
			notifica(0);			
		} else {
			if (System.currentTimeMillis() - lastRun > limiteUso) {
				notifica(1);
			}
		}
	}
	
	private void notifica(int zero) throws LicenceException {
		// "1" only when the expiry date lies more than one day before now, as decided by estEXP.
		String stScaduto = estEXP(System.currentTimeMillis()) ? "1" : "0";
		// Every field after the date goes through ex, so blanks become "-" and the rest are
		// URL-encoded, which turns any literal '|' into %7C and keeps the separators unambiguous.
		String stD_SYS = U.gtData("yyyy-MM-dd", dtDataScadenza)
				+ "" + "|" + ex(stApplicazione) 
				+ "|" + ex(stCliente)
				+ "|" + ex(stChiave)
				+ "|" + ex("362p")
				+ "|" + ex(zero)
				+ "|" + ex(stScaduto)
				+ "|" + ex(stPlexId);

		HashMap<String, String> params = new HashMap<String,String>();
		params.put("D_SYS", stD_SYS);
	
		// Estraggo per gli errori.
		long t1 = System.currentTimeMillis();
		String e1 = " | ";

		String stRes = expBackoffUrl(stURL, params, 10, 500);

		ArrayList<String> errArr = U.split(stRes, "|");
		if (errArr.size() == 2) {
			String codiceHttp = errArr.get(0);
			String messaggio = errArr.get(1);
			// Only codes of 500 or more fail here; a reply such as "503|Down" throws with "Down"
			// in the message.
			if (U.cint(codiceHttp)>=500) {
				throw new LicenceException("**** " + messaggio + " - " + stCliente + " - Please contact Acme for a renewal.");
			}
		}
		// This check runs whatever the reply was, so an expired key still throws even when every
		// POST attempt failed.
		if (stScaduto.equalsIgnoreCase("1"))
			throw new LicenceException("**** The licence key '"+ stCliente + "' has expired. Please contact Acme for a renewal.");
	}

	/**
	 * Invia il POST all'URL indicato, ritentando con attesa esponenziale in caso di errore.
	 * <p>
	 * Se tutti i tentativi falliscono torna {@code " | "}.
	 * @param stURL L'indirizzo remoto da chiamare.
	 * @return {@code String} con il contenuto (testo) dell'URL.
	 */
	@SuppressWarnings("rawtypes")
	private String expBackoffUrl(String stURL, HashMap params, int maxTentativi, int ms) {
        int counter = 0;
        long t0 = System.currentTimeMillis();
        
        // The wait after a failure is 2^counter * ms. With 10 attempts at 500 ms, that is 500,
        // 1000, 2000, up to 256000 ms, about 511.5 s in total, including a wait after the final
        // failure.
        while (counter < maxTentativi) {
        	try {
        		return U.httpPost(stURL, params);
            } catch (TechException shouldRetry) {
                logger.error(" -- HTTP connectivity issue - this server must be able to access the Internet.");
                U.waitMs((int) (Math.pow(2, counter) * ms));
                counter++;
            }
        }
        long t1 = System.currentTimeMillis();
		logger.warn("Servlet A01 - Step X5! - " + (t1 - t0));
		// Returning the fallback instead of throwing lets notifica continue on to the expiry
		// check.
		return " | ";
    }
	
	private String ex(String stInput) {
		String out = stInput;
		// Whitespace-only input is also sent as "-".
		if (out.trim().length()==0 ) {
			out = "-";
		} else {
			out = U.urlEncode(out);
		}
		return out;
	}
	
	private String ex(int nInt) {
		return ex(Integer.toString(nInt));
	}
	
	protected boolean estEXP(long nOtt) {
		// E' sforata la data ?
		if (this.dtDataScadenza.getTime() < nOtt - GIORNO)
			return true;
		
		return false;
	}
}
