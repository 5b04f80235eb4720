package it.garlevan.tpf;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LLazyIntList;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class U {
	/**
	 * Initialised before the logger field, so utf8() must not log; it falls back to the platform
	 * charset instead.
	 */
	public static final Charset UTF8 = utf8();

	private static final Logger logger = LoggerFactory.getLogger(U.class);

	/**
	 * One shared unseeded generator; getSharedRandom() hands out this same instance to every
	 * caller.
	 */
	private static final Random rnd = new Random();

	public static final String DATA_DB = "yyyy-MM-dd";

	public static final String DATA_ITA = "dd/MM/yyyy";

	public static final String DATA_ORA = "HH:mm:ss";

	public static final String DATA_TIMESTAMP = "yyyy-MM-dd.HH:mm:ss";

	public static final String DATA_MYSQL = "yyyy-MM-dd HH:mm:ss";

	public static final String DATA_ORA_ITA = "dd/MM/yyyy, H:mm";

	/**
	 * Elements are cast to String, so a non-String element throws ClassCastException; a null
	 * element is appended as "null". An empty list gives "".
	 */
	public static String join(ArrayList a, String sep) {
		StringBuilder ris = new StringBuilder();
		for (int i = 0; i < a.size(); i++) {
			String x = (String) a.get(i);
			// The separator is keyed on the builder's length, not the index, so leading empty
			// strings get no separator: ["", "a"] joined by "," gives "a", not ",a".
			if (ris.length() > 0) {
				ris.append(sep);
			}
			ris.append(x);
		}
		return ris.toString();
	}

	/**
	 * Recursive walk collecting full paths of files whose name ends with ext; the match is
	 * case-sensitive and ext "" matches every file.
	 */
	public static ArrayList<String> listFiles(String path, String ext) {
		ArrayList<String> ris = new ArrayList<String>();
		File root = new File(path);
		File[] list = root.listFiles();
		// listFiles() returns null for a missing path, a non-directory or an I/O error; all of
		// these are logged and give an empty list.
		if (list == null) {
			logger.error("The directory '" + path + "' might not exist");
			return new ArrayList<String>();
		}
		for (int i = 0; i < list.length; i++) {
			File x = list[i];
			String xStr = x.toString();
			if (x.isFile()) {
				if (xStr.endsWith(ext) == true) {
					ris.add(xStr);
				}
			}
			else if (x.isDirectory() == true) {
				ris.addAll(listFiles(xStr, ext));
			}
		}
		return ris;
	}

	/**
	 * Replaces every non-overlapping occurrence, left to right: subst("aaa", "aa", "b") gives
	 * "ba".
	 */
	public static String subst(String origin, String oldSubString, String newSubString) {
		StringBuilder ris = new StringBuilder();
		int i = 0;
		int sPos = 0;
		// An empty oldSubString never advances sPos, so this loop does not end; callers must pass
		// a non-empty value.
		while ((i = origin.indexOf(oldSubString, sPos)) >= 0) {
			ris.append(origin.substring(sPos, i));
			ris.append(newSubString);
			sPos = i + oldSubString.length();
		}
		ris.append(origin.substring(sPos));
		return ris.toString();
	}

	/**
	 * Splits from the right and trims each piece, dropping empty ones: " a ,, b" with "," gives
	 * ["a", "b"].
	 */
	public static ArrayList split_(String y, String sep) {
		String x = y;
		ArrayList ris = new ArrayList();
		int i = 0;
		// A separator is prefixed so the first piece is also taken by the loop; without it the
		// text before the first separator would be lost.
		if (x.indexOf(sep) != 0) {
			x = sep + x;
		}
		while ((i = x.lastIndexOf(sep)) > -1) {
			String t = x.substring(i + sep.length()).trim();
			x = x.substring(0, i);
			if (t.length() > 0) {
				ris.add(0, t);
			}
		}
		return ris;
	}

	/**
	 * Splits without trimming and drops empty pieces: "a,,b," with "," gives ["a", "b"]; null or
	 * "" gives an empty list.
	 */
	public static ArrayList<String> split(String y, String sep) {
		ArrayList<String> ris = new ArrayList<String>();
		int iSep = sep.length();
		int left = 0;
		if (y == null || y.length() == 0) {
			return ris;
		}
		int rightPos = y.indexOf(sep);
		// Without a separator the whole input comes back as one element, untrimmed.
		if (rightPos == -1) {
			ris.add(y);
			return ris;
		}
		while (rightPos > -1) {
			String a1 = y.substring(left, rightPos);
			if (a1.length() > 0) {
				ris.add(a1);
			}
			left = rightPos + iSep;
			rightPos = y.indexOf(sep, left);
		}
		String a1 = y.substring(left);
		if (a1.length() > 0) {
			ris.add(a1);
		}
		return ris;
	}

	/**
	 * @deprecated use Web.getWebApp() instead
	 */
	@Deprecated
	public static String getWebApp(HttpServletRequest request) {
		return Web.getWebApp(request);
	}

	/** Ottiene l'attuale data del giorno con il formato pattFormData */
	public static String gtDataOdierna(String pattFormData) {
		// Formatting uses the JVM default time zone and locale.
		return gtData(pattFormData, new Date());
	}

	/** Ottiene l'attuale data del giorno con il formato pattFormData */
	public static String gtDataOdierna(TimeFormat timeFormat) {
		return gtData(timeFormat, new Date());
	}

	/**
	 * Converte una data (dTime) in una stringa con un certo formatting (pattFormData)
	 */
	public static String gtData(String pattFormData, Date dTime) {
		// A null date gives "" instead of throwing.
		if (dTime == null) {
			return "";
		}
		// A new SimpleDateFormat per call, because that class is not thread-safe and this method
		// is static and shared.
		SimpleDateFormat df = new SimpleDateFormat(pattFormData);
		return df.format(dTime);
	}

	/** Converte una data (dTime) in una stringa con un certo formatting (pattFormData) */
	public static String gtData(TimeFormat timeFormat, Date dTime) {
		return gtData(timeFormat.formatString, dTime);
	}

	/** Converte una stringa in una data (Date) */
	public static Date stringToDate(String dStr, String pattFormData) {
		// Casi speciali
		if (pattFormData.equalsIgnoreCase("yyyy-MM-dd HH:mm:ss")) {
			if (dStr.equalsIgnoreCase("0000-00-00 00:00:00")) {
				return null;
			}
		}
		else if (pattFormData.equalsIgnoreCase("yyyy-MM-dd")) {
			if (dStr.equalsIgnoreCase("0000-00-00")) {
				return null;
			}
		}
		// Tentativo standard
		try {
			SimpleDateFormat dtSf = new SimpleDateFormat(pattFormData);
			// Trim happens only after the zero-date check, so a padded zero date is handled by the
			// parse below.
			dStr = dStr.trim();
			return dtSf.parse(dStr);
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Converte una stringa in una data (Date) */
	public static Date stringToDate(String dStr, TimeFormat timeFormat) {
		return stringToDate(dStr, timeFormat.formatString);
	}

	/** Converte una stringa in un numero Int */
	public static int cint(String numStr) {
		if (numStr == null || numStr.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(numStr);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Converte una stringa in un numero Long */
	public static long clng(String numStr) {
		if (numStr == null || numStr.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(numStr);
		}
		catch (NumberFormatException e) {
			return 0L;
		}
	}

	/** Converte una stringa in un numero float */
	public static float cfloat(String numStr) {
		if (numStr == null || numStr.isEmpty()) {
			return 0.0f;
		}
		try {
			return Float.parseFloat(numStr);
		}
		catch (NumberFormatException e) {
			return 0.0f;
		}
	}

	/** Converte una stringa in un numero BigDecimal */
	public static BigDecimal cbigd(String numStr) {
		// A null numStr throws NullPointerException, which this catch does not take.
		try {
			return new BigDecimal(numStr);
		}
		catch (NumberFormatException e) {
			return new BigDecimal("0.0");
		}
	}

	/** Converte un numero double in un numero Int */
	public static int cint(double dDouble) {
		// The value is truncated toward zero before parsing; values outside the int range give 0.
		String s = Long.toString((long) dDouble);
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
		}
		return 0;
	}

	/** Converte una stringa in un numero double */
	public static double cdbl(String numStr) {
		// Catching Exception also covers null input, which gives 0.
		try {
			return Double.parseDouble(numStr);
		}
		catch (Exception e) {
		}
		return 0;
	}

	/** Log sul ServletContext */
	public static void log(HttpServletRequest request, ServletContext cx, String actualFunc) {
		String sId = "-";
		if (request != null) {
			// getSession(false) so that logging never creates a session; without one the id shows
			// as "-".
			HttpSession session = request.getSession(false);
			if (session != null) {
				sId = session.getId();
			}
		}
		cx.log("[" + sId + "] " + actualFunc);
	}

	public static void log(HttpServletRequest request, ServletContext cx, String actualFunc, String aValue) {
		log(request, cx, actualFunc + ": [" + aValue + "]");
	}

	public static void log(HttpServletRequest request, ServletContext cx, String actualFunc, int aValue) {
		log(request, cx, actualFunc + ": [" + aValue + "]");
	}

	/* --------------------------------------------
	 * Comodita'
	 * --------------------------------------------
	 */
	@SuppressWarnings("unchecked")
	public static String dumpObj(String name, ArrayList x) {
		StringBuilder ris = new StringBuilder();
		ris.append("ArrayList '").append(name).append("':\n");
		if (x == null) {
			ris.append(" *** null **** \n\n");
			return ris.toString();
		}
		for (int i1 = 0; i1 < x.size(); i1++) {
			String k = x.get(i1).toString();
			ris.append(" ").append(i1).append(": '").append(k).append("'\n");
		}
		return ris.toString();
	}

	public static String dumpObj(String name, HashMap h) {
		StringBuilder ris = new StringBuilder();
		ris.append("HashMap '").append(name).append("':\n");
		if (h == null) {
			ris.append(" *** null **** \n\n");
			return ris.toString();
		}
		Iterator i = h.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry m = (Map.Entry) i.next();
			String k = (String) m.getKey();
			// The value is looked up again by key; a null value throws NullPointerException, and a
			// non-String key fails the cast above.
			String v = h.get(k).toString();
			ris.append(" '").append(k).append("': '").append(v).append("'\n");
		}
		return ris.toString();
	}

	/** da m a (n-1) */
	public static String randomNumber(int m, int n) {
		return Integer.toString(randomInt(m, n));
	}

	/** da m a (n-1) */
	public static int randomInt(int m, int n) {
		// n must be greater than m, otherwise nextInt throws IllegalArgumentException; n - m can
		// overflow for very wide ranges.
		return m + rnd.nextInt(n - m);
	}

	/** Ottiene una stringa con il numero intero formattato con i punti (locale ITALY) */
	public static String formattaNumero(int a, int numfrazionale) {
		// Min and max fraction digits are equal, so the output always has exactly numfrazionale
		// decimals: 1234 with 2 gives "1.234,00".
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALY);
		nf.setMaximumFractionDigits(numfrazionale);
		nf.setMinimumFractionDigits(numfrazionale);
		return nf.format(a);
	}

	/** Ottiene una stringa con il numero (a) formattato con i punti e le virgole (in base alla lingua selezionata) */
	public static String formattaNumero(int a, int numfrazionale, LDecoder L) {
		NumberFormat nf = NumberFormat.getNumberInstance(L.getLocale());
		nf.setMaximumFractionDigits(numfrazionale);
		nf.setMinimumFractionDigits(numfrazionale);
		return nf.format(a);
	}

	/** Ottiene una stringa con il numero (a) formattato con i punti e le virgole (locale ITALY) */
	public static String formattaNumero(double a, int numfrazionale) {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALY);
		nf.setMaximumFractionDigits(numfrazionale);
		nf.setMinimumFractionDigits(numfrazionale);
		// Rounding uses NumberFormat's default HALF_EVEN: 2.345 with 2 digits may give "2,34", not
		// "2,35".
		return nf.format(a);
	}

	/** Ottiene una stringa con il numero (a) formattato con i punti e le virgole (locale ITALY) */
	public static String formattaNumero(BigDecimal a, int numfrazionale) {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALY);
		nf.setMaximumFractionDigits(numfrazionale);
		nf.setMinimumFractionDigits(numfrazionale);
		return nf.format(a);
	}

	/** Ottiene una stringa con il numero (a) formattato con i punti e le virgole (locale ITALY) */
	public static String formattaNumero(Float a, int numfrazionale) {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALY);
		nf.setMaximumFractionDigits(numfrazionale);
		nf.setMinimumFractionDigits(numfrazionale);
		return nf.format(a);
	}

	/** Ottiene una stringa con il numero (a) formattato con i punti e le virgole (in base alla lingua selezionata) */
	public static String formattaNumero(double a, int numfrazionale, LDecoder L) {
		NumberFormat nf = NumberFormat.getNumberInstance(L.getLocale());
		nf.setMaximumFractionDigits(numfrazionale);
		nf.setMinimumFractionDigits(numfrazionale);
		return nf.format(a);
	}

	/** Ottiene una stringa con il numero (a) formattato con i punti e le virgole (in base alla lingua selezionata) */
	public static String formattaNumero(BigDecimal a, int numfrazionale, LDecoder L) {
		NumberFormat nf = NumberFormat.getNumberInstance(L.getLocale());
		nf.setMaximumFractionDigits(numfrazionale);
		nf.setMinimumFractionDigits(numfrazionale);
		return nf.format(a);
	}

	/** Ottiene una stringa con il numero (a) formattato con i punti e le virgole (in base alla lingua selezionata) */
	public static String formattaNumero(Float a, int numfrazionale, LDecoder L) {
		NumberFormat nf = NumberFormat.getNumberInstance(L.getLocale());
		nf.setMaximumFractionDigits(numfrazionale);
		nf.setMinimumFractionDigits(numfrazionale);
		return nf.format(a);
	}

	/** Formatta un valore double in euro */
	public static String formattaEuro(double x) {
		// The result holds an HTML entity, so it is meant for HTML output only: 1234.5 gives
		// "&euro; 1.234,50".
		return "&euro; " + formattaNumero(x, 2);
	}

	/** Formatta un valore BigDecimal in euro */
	public static String formattaEuro(BigDecimal x) {
		return "&euro; " + formattaNumero(x, 2);
	}

	/* ================================================
	 * Connessioni HTTP di servizio
	 * ================================================ */
	static public final String httpGet(String url, Map params) throws TechException {
		return httpConnector(url, "GET", params);
	}

	/**
	 * Esegue una POST ad un certo url e ritorna la risposta ricevuta dal server
	 *
	 * @param url
	 *          web url
	 * @param params
	 *          parametri da passare per il POST
	 * @return Ritorna la risposta data dal web server
	 */
	public static String httpPost(String url, Map params) throws TechException {
		return httpConnector(url, "POST", params);
	}

	private static String httpConnector(String url, String method, Map params) throws TechException {

		OutputStream out = null;
		InputStreamReader is_reader = null;
		BufferedReader reader = null;
		StringBuilder ris = new StringBuilder();

		// Prepara il body con i parametri codificati
		StringBuilder body = new StringBuilder();
		// Keys and values are cast to String; any other type throws ClassCastException before a
		// connection is opened.
		Set<Map.Entry> parms = params.entrySet();
		for (Map.Entry e : parms) {
			String a = (String) e.getKey();
			String v = (String) e.getValue();
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(urlEncode(a)).append('=').append(urlEncode(v));
		}
		String sBody = body.toString();

		// Se e' GET allora devo accodare i parametri nel URL
		if (method.equalsIgnoreCase("GET")) {
			// The "?" is added even when there are no params, and assumes url has no query
			// already.
			url = url + "?" + sBody;
			sBody = "";
		}

		// Connessione
		try {
			// Connessione al server destinazione
			URL urlObj = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();

			// Impostazione del metodo ed eventuale invio del body
			if (method.equalsIgnoreCase("GET")) {
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
			}
			else if (method.equalsIgnoreCase("POST")) {
				byte[] bytes = sBody.getBytes(UTF8);
				// Content-Length counts UTF-8 bytes, not characters, so non-ASCII values stay
				// consistent with the body written.
				connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// Opening the output stream sends the request; the method and properties must be
				// set before this.
				out = connection.getOutputStream();
				out.write(bytes);
				close(out);
				out = null;
			}

			// Leggi la risposta ricevuta
			is_reader = new InputStreamReader(connection.getInputStream(), UTF8);
			reader = new BufferedReader(is_reader);
			String line;
			// readLine drops line terminators, so multi-line responses come back joined with no
			// newlines.
			while ((line = reader.readLine()) != null) {
				ris.append(line);
			}
			close(reader);
			close(is_reader);
			reader = null;
			is_reader = null;
		}
		catch (Exception e) {
			throw new TechException(e.toString());
		}

		return ris.toString();
	}

	/**
	 * @deprecated use Str.urlencode() instead
	 */
	@Deprecated
	public static String urlEncode(String origin) {
		return Str.urlencode(origin);
	}

	/**
	 * @deprecated use Str.urldecode() instead
	 */
	@Deprecated
	public static String urlDecode(String origin) {
		return Str.urldecode(origin);
	}

	/** Se la sessione non contiene l'oggetto "LContext", fa una redirezione a tpf */
	public static void startTransactionIfNoContext(HttpServletRequest request, HttpServletResponse response, String transaction,
			String p1) throws IOException {
		// Controlla la sessione
		HttpSession session = request.getSession();
		// Only a missing context causes a redirect; afterwards the caller must stop writing, since
		// the response is committed.
		LContext localC = (LContext) session.getAttribute("TPF_CONTESTO");
		// Se null (cioe' sessione invalida)
		// allora fai una redirezione a tpf
		if (localC == null) {
			String x = "";
			x = Web.getWebApp(request);
			StringBuilder b = new StringBuilder();
			b.append(x).append("/tpf").append("?");
			b.append("TPF_VERBO").append("=").append(transaction).append("&");
			// transaction and p1 are added without URL encoding, so they must not contain "&",
			// "=", "#" or spaces.
			b.append("TPF_XPAR1").append("=").append(p1);
			response.sendRedirect(b.toString());
		}
	}

	/**
	 * Ceiling division: 25 items at 10 per page gives 3 pages. XPagina 0 with numIscr nonzero
	 * throws ArithmeticException.
	 */
	public static int calcolaNumeroPagine(int numIscr, int XPagina) {
		if (numIscr == 0) {
			return 0;
		}
		int pagine = numIscr / XPagina;
		// Se c'e' il resto i dati non sono finiti sulla prima pagina scrivo anche quella
		if ((numIscr % XPagina) > 0) {
			pagine++;
		}
		return pagine;
	}

	/* ========================================================
	 *
	 * Tech/math
	 *
	 * ========================================================
	 */

	/**
	 * getRandomString
	 *
	 * genera una stringa casuale numerica composta da sole cifre 1-8 di lunghezza definita in <code>digits</code>
	 *
	 * @param digits
	 *          numero cifre
	 *
	 * @return stringa
	 */
	public static String getRandomString(int digits) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < digits; i++) {
			// randomNumber(1, 9) gives digits 1 to 8 only, never 0 or 9.
			sb.append(randomNumber(1, 9));
		}
		return sb.toString();
	}

	/**
	 * getRandomString (ALIAS)
	 *
	 * genera una stringa casuale numerica composta da tutte e sole cifre numeriche 1-9 di lunghezza definita in <code>digits</code>
	 * con eventuale prefisso prepended
	 *
	 * @param prefix
	 *          valore prefisso se definito (facoltativo)
	 * @param digits
	 *          numero cifre
	 *
	 * @return stringa
	 */
	@Deprecated
	public static String getRandomString(String prefix, int digits) {
		return Str.getRandomString(prefix, digits);
	}

	public static String getDataDB(LContext lc, String prefix) {
		String data = "";
		String a = "" + lc.getS(prefix + "_aa");
		String m = "" + lc.getS(prefix + "_mm");
		String g = "" + lc.getS(prefix + "_gg");
		// Data
		Date dtStamp = buildDate(cint(a), cint(m), cint(g));
		data = gtData(DATA_DB, dtStamp);
		return data;
	}

	// Aggiungi x (giorni/m/a)
	public static Date addUnits(Date dt, int unit, int qty) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		cal.add(unit, qty);
		return cal.getTime();
	}

	public static Date addDays(Date dt, int gg) {
		return addUnits(dt, Calendar.DAY_OF_MONTH, gg);
	}

	// Costruisce una data da yyyy-mm-dd
	public static Date buildDate(int y, int m, int d) {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, hence m - 1. The time of day is kept from now, not
		// cleared to midnight.
		cal.set(y, m - 1, d);
		return cal.getTime();
	}

	/** Prende il valore JVM dell'eccezione e lo stringifica con stack trace */
	public static String stringifyException(Throwable e) {
		StringBuilder ris = new StringBuilder();

		ris.append("-- Inner Exception --\n");
		if (e != null) {
			ris.append("Exception: ").append(e.getClass().getName()).append("\n");
			String x1 = e.getMessage();
			if (x1 != null) {
				ris.append("Error:\n");
				ris.append(x1);
			}
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ris.append("\nStack trace:\n");
			ris.append(sw.toString());
		}
		ris.append("-- End Inner Exception --\n");

		return ris.toString();
	}

	/** Da esadecimale a byte[] */
	public static byte[] hexToBytes(String hex) {
		// Leading zero bytes are lost and a sign byte may be added: "00FF" gives [0, -1] only
		// because FF needs a sign byte, while "0001" gives [1].
		BigInteger i = new BigInteger(hex, 16);
		return i.toByteArray();
	}

	/** Da byte[] a esadecimale */
	public static String bytesToHex(byte[] bytes) {
		// Two digits for each byte, leading zero bytes included.
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) hex.append(String.format("%02X", b));
		return hex.toString();
	}

	/** Ritorna lo status del servlet (se TpfServletStatus indefinito, allora e' "Active" */
	public static String getServletStatus(ServletContext cx) {
		String ris = "Active";
		ris = (String) cx.getAttribute("TpfServletStatus");
		if (ris == null) {
			ris = "Active";
		}
		return ris;
	}

	/** Controlla il flag che indica che il servlet e' in fase di boot */
	public static boolean isServletStarting(ServletContext cx) {
		String stat = getServletStatus(cx);
		return "Starting".equals(stat);
	}

	/** Controlla il flag che indica che il servlet sta facendo lo shutdown */
	public static boolean isServletShuttingDown(ServletContext cx) {
		String stat = getServletStatus(cx);
		return "Closing".equals(stat);
	}

	/**
	 * Ottiene il primo frame dello stack che non appartiene alla classe U (o null)
	 */
	public static StackTraceElement getCallersFrame() {
		// The first frame is this method itself, so U frames are skipped to reach the real caller.
		Throwable t = new Throwable();
		StackTraceElement[] elems = t.getStackTrace();
		StackTraceElement ris = null;

		for (int i = 0; i < elems.length; i++) {
			StackTraceElement elem = elems[i];
			String k = elem.getClassName();
			if (k.equals(U.class.getName())) {
				continue;
			}
			ris = elem;
			break;
		}

		return ris;
	}

	public static String getClass(StackTraceElement frame) {
		return (frame == null) ? "?" : frame.getClassName();
	}

	public static String getMethod(StackTraceElement frame) {
		return (frame == null) ? "?" : frame.getMethodName();
	}

	public static int getLine(StackTraceElement frame) {
		return (frame == null) ? -1 : frame.getLineNumber();
	}

	/** Decomprime il file GZip binario */
	public static byte[] gunzip(byte[] ctxDump) throws IOException {
		GZIPInputStream gunzipip = null;
		int i = 0;
		byte[] buffer = new byte[1024];

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(ctxDump);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			gunzipip = new GZIPInputStream(bais);
			// read() returns -1 at end of stream; 0 only for an empty buffer, which cannot happen
			// here.
			while ((i = gunzipip.read(buffer)) > 0) {
				baos.write(buffer, 0, i);
			}
			close(gunzipip);
			close(bais);
			close(baos);
			// baos is read after close(), which is allowed since closing a ByteArrayOutputStream
			// has no effect.
			return baos.toByteArray();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Compressione GZip dati binari */
	public static byte[] gzip(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzipos = new GZIPOutputStream(bos);
			gzipos.write(data);
			// The stream must be closed before reading bos, because close writes the gzip trailer;
			// without it the output is truncated.
			close(gzipos);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bos.toByteArray();
	}

	/** Decomprime il file GZip (ottiene una stringa). */
	public static String gunzipText(byte[] ctxDump) {
		String ris = "";
		try {
			byte[] unzip = gunzip(ctxDump);
			ris = new String(unzip, "UTF-8");
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		return ris;
	}

	/** Compressione GZip di una stringa. */
	public static byte[] gzipText(String plain) {
		try {
			byte[] data = plain.getBytes("UTF-8");
			return gzip(data);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sleep; se interrotto logga l'errore e ripristina il flag di interruzione */
	public static void waitMs(int waitMs) {
		try {
			Thread.sleep(waitMs);
		}
		catch (InterruptedException e) {
			logger.error("Interrupted when waiting", e);
			// Restores the interrupt flag so callers up the stack can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/** Charset UTF-8, o quello di default della piattaforma se non disponibile */
	public static Charset utf8() {
		try {
			return Charset.forName("UTF-8");
		}
		catch (Throwable t) {
			return Charset.defaultCharset();
		}
	}

	/**
	 * Helper function to close a Closeable instance and ignore the exception (used in clean-up code)
	 */
	public static void close(Closeable x) {
		close(x, false);
	}

	public static void close(Closeable x, boolean logFailure) {
		if (x == null) {
			return;
		}
		try {
			x.close();
		}
		catch (IOException e) {
			if (logFailure) {
				logger.warn("Error closing resource - ignoring", e);
			}
		}
	}

	/**
	 * @deprecated use Str.sl() instead
	 */
	@Deprecated
	public static String sl(String s, int requiredLength, String buff) {
		return Str.sl(s, requiredLength, buff);
	}

	/**
	 * @deprecated use Str.sl() instead
	 */
	@Deprecated
	public static String sl(String s, int requiredLength) {
		return Str.sl(s, requiredLength);
	}

	public static String sha256(String base) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(base.getBytes("UTF-8"));
			StringBuilder hexString = new StringBuilder();

			for (int i = 0; i < hash.length; i++) {
				// Masking with 0xff turns the signed byte into 0..255, and single digits get a
				// leading zero, so the result is always 64 lowercase hex chars.
				String hex = Integer.toHexString(0xff & hash[i]);
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}

			return hexString.toString();
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("UnsupportedEncoding: " + e.getMessage());
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("NoSuchAlgorithm: " + e.getMessage());
		}
	}

	/**
	 * Division by zero returns 0 instead of throwing.
	 */
	public static int safeDiv(int a, int b) {
		if (b == 0) {
			return 0;
		}
		return a / b;
	}

	/** Unix timestamp to java date */
	public static Date fromUnixTimestamp(int stamp) {
		// Widening to long before multiplying by 1000 avoids int overflow for stamps past about 24
		// days.
		long k = stamp;
		return new Date(k * 1000);
	}

	public static String fromUnixTimestamp(int ts, TimeFormat timeFormat) {
		return gtData(timeFormat, fromUnixTimestamp(ts));
	}

	/** Date to unix timestamp */
	public static int toUnixTimestamp(Date stamp) {
		if (stamp == null) {
			return 0;
		}
		// Truncated to int seconds, which overflows for dates after January 2038.
		return (int) (stamp.getTime() / 1000);
	}

	/** Now unix timestamp */
	public static int toUnixTimestamp() {
		return toUnixTimestamp(new Date());
	}

	public static int toUnixTimestamp(TimeFormat timeFormat, String timeStr) {
		// An unparsable string gives null from stringToDate and therefore 0 here.
		return toUnixTimestamp(stringToDate(timeStr, timeFormat));
	}

	public static List<Integer> range(int end) {

		return LLazyIntList.range(end);
	}

	public static List<Integer> range(int start, int end) {
		return LLazyIntList.range(start, end);
	}

	// Percentuale intera di nr su tot (0 se tot e' 0)
	public static int percentage(int nr, int tot) {
		// nr * 100 can overflow int when nr exceeds about 21 million; the result truncates toward
		// zero.
		return U.safeDiv(nr * 100, tot);
	}

	/**
	 * Positivo o nullo se negativo
	 */
	public static int pos(int i) {
		if (i < 0) {
			return 0;
		}
		else {
			return i;
		}
	}

	public static List<Integer> listOf(int... values) {
		int sizeOfList = values.length;
		List<Integer> objOfInts = new ArrayList<>(sizeOfList);
		for (int currentValue : values) {
			objOfInts.add(currentValue);
		}
		return objOfInts;
	}

	public static List<Integer> iListOf(Integer... integers) {

		// Arrays.asList returns a fixed-size list backed by the array: set works, add and remove
		// throw.
		return Arrays.asList(integers);
	}

	@Deprecated
	public static List<String> listOf(String... strings) {
		int sizeOfList = strings.length;
		List<String> objOfStrings = new ArrayList<>(sizeOfList);
		for (String currentValue : strings) {
			objOfStrings.add(currentValue);
		}
		return objOfStrings;
	}

	@SuppressWarnings("unchecked")
	public static List listOf() {
		return new ArrayList(0);
	}

	/* =====================================================================
	 * Versione centralizzata per garantire un unico Random generator puro
	 * (senza seed) per tutte le app che usano questo core
	 * ===================================================================== */

	public static Random getSharedRandom() {
		return rnd;
	}

	public static void initXmlEnvironment() {
	}

	public static Object newInstance(Class c) throws TechException {
		try {
			// Needs an accessible no-argument constructor; every failure, including exceptions
			// thrown by the constructor, is logged and becomes a TechException.
			return c.getDeclaredConstructor().newInstance();
		}
		catch (Throwable t) {
			logger.error("Cannot create new instance:" + c, t);
			throw new TechException("Cannot create: " + c.toString());
		}
	}

	public static Object newInstance(String className) throws TechException {
		try {
			Class clazz = Class.forName(className);
			return newInstance(clazz);

		}
		catch (ClassNotFoundException t) {
			logger.error("Class not found:" + className, t);
			throw new TechException("Class not found: " + className);
		}
	}

}
