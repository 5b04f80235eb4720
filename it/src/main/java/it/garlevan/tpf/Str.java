package it.garlevan.tpf;

import it.garlevan.tpf.common.containers.tuples.TupS;
import it.garlevan.tpf.presentation.html.XssFilter;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Str {
	public static String s(String a) {
		return (a == null) ? "" : a;
	}

	public static String s(int i) {
		return Integer.toString(i);
	}

	public static String s(Long l) {
		return Long.toString(l);
	}

	/**
	 * Fast String-concat
	 */
	public static String j(String s1, String s2, String s3, String s4, String s5) {
		StringBuilder sb = new StringBuilder();
		if (s1 != null) sb.append(s1);
		if (s2 != null) sb.append(s2);
		if (s3 != null) sb.append(s3);
		if (s4 != null) sb.append(s4);
		if (s5 != null) sb.append(s5);
		return sb.toString();
	}

	/**
	 * Fast duble String-concat
	 */
	public static String j(String s1, String s2, String s3, String s4) {
		return j(s1, s2, s3, s4, null);
	}

	/**
	 * Fast duble String-concat
	 */
	public static String j(String s1, String s2, String s3) {
		return j(s1, s2, s3, null, null);
	}

	/**
	 * Fast duble String-concat
	 */
	public static String j(String s1, String s2) {
		return j(s1, s2, null, null, null);
	}


	/**
	 * Concatena diversi Object. I valori NULL diventano "null".
	 *
	 * @param a
	 * @return
	 */
	@SuppressWarnings("ConstantConditions")
	public static String str(Object... a) {
		return str_("null", a);
	}

	/**
	 * s stands in for each null element. A null or empty array gives "" no matter what s is.
	 */
	private static String str_(String s, Object... a) {
		if (a == null) {
			return "";
		}
		if (a.length == 0) {
			return "";
		}
		if (a.length == 1) {
			return a[0] == null ? s : a[0].toString();
		}

		StringBuilder sb = new StringBuilder();
		for (Object aa : a) {
			sb.append(aa == null ? s : aa.toString());
		}
		return sb.toString();
	}


	/**
	 * Si certiface che una stringa finisca con un dato suffisso
	 */
	public static String ensureEndsWith(String st, String suffix) {
		st = s(st);
		if (st.endsWith(suffix)) {
			return st;
		}
		return st + suffix;
	}

	/**
	 * Si certiface che una stringa inizi con un dato prefisso
	 */
	public static String ensureStartsWith(String st, String prefix) {
		st = s(st);
		if (st.startsWith(prefix)) {
			return st;
		}
		return prefix + st;
	}

	/**
	 * Si certifica che una stringa non FINISCA con un dato suffisso (Opposto di ensureEndsWith)
	 */
	public static String ensureDoesntEndWith(String st, String suffix) {
		st = s(st);
		if (!st.endsWith(suffix)) {
			return st;
		} else { // ritorna lo stuff prima dell'ultimo occorrere di
			// Only the last occurrence is cut away, for example ("a.txt.txt", ".txt") gives
			// "a.txt".
			return st.substring(0, st.lastIndexOf(suffix));
		}
	}

	/**
	 * Si certifica che una stringa non INIZI con un dato prefisso (Opposto di ensureStartsWith)
	 */
	public static String ensureDoesntStartWith(String st, String prefix) {
		st = s(st);
		if (st.startsWith(prefix)) {
			return st.substring(prefix.length());
		} else {
			return st;
		}
	}


	/**
	 * Ritorna la sottostringa prima della stringa `token`
	 */
	public static String before(String st, String token) {
		if (st == null) {
			return "";
		}
		if (token == null) {
			throw new IllegalArgumentException("Token cannot be null");
		}
		if (token.isEmpty()) {
			throw new IllegalArgumentException("Token cannot be empty");
		}

		int i = st.indexOf(token);
		if (i > -1) {
			return st.substring(0, i);
		}
		return "";
	}

	/**
	 * Ritorna la sottostringa dopo la stringa `token`
	 */
	public static String after(String st, String token) {
		if (st == null) {
			return "";
		}
		if (token == null) {
			throw new IllegalArgumentException("Token cannot be null");
		}
		if (token.isEmpty()) {
			throw new IllegalArgumentException("Token cannot be empty");
		}

		int i = st.indexOf(token);
		if (i > -1) {
			return st.substring(i + token.length());
		}
		return "";
	}

	/**
	 * Split di stringa - svprisce meno del metodo di default
	 */
	public static List<String> split(final String st, final String sep, boolean acceptEmptyValues, int minTkn, int maxTkn) {
		// Null or empty input returns the shared immutable empty list, so minTkn is not applied
		// here and callers must not add to the result.
		if (st == null || st.length() == 0) {
			return Collections.EMPTY_LIST;
		}
		if (sep == null) {
			throw new IllegalArgumentException("Separator cannot be null");
		}
		if (sep.isEmpty()) {
			throw new IllegalArgumentException("Separator cannot be empty");
		}

		List<String> lista = new ArrayList<>();

		final int SL = sep.length();
		int i1 = 0, i2 = 0;
		i2 = st.indexOf(sep);

		if (i2 == -1) {
			lista.add(st);
		} else {
			// With maxTkn = n the loop stops after n-1 pieces, and the rest goes whole into the
			// last piece. For example ("a,b,c", ",", max 2) gives ["a", "b,c"]. Skipped empty
			// pieces still count toward the limit only if acceptEmptyValues is true.
			while (i2 > -1 && lista.size() < (maxTkn - 1)) {
				String s = st.substring(i1, i2);
				if (acceptEmptyValues || s.length() > 0) {
					lista.add(s);
				}
				i1 = i2 + SL;
				i2 = st.indexOf(sep, i1);
			}
			String s = st.substring(i1);
			if (acceptEmptyValues || s.length() > 0) {
				lista.add(s);
			}
		}

		// Devo SEMPRE mantenere il valore minimo di token!
		for (int sz = lista.size(); sz < minTkn; sz++) {
			lista.add("");
		}
		return lista;
	}

	public static List<String> split(String u, String sep) {
		return split(u, sep, false, 0, Integer.MAX_VALUE);
	}

	/**
	 * E' come split, ma (almeno) min_elements elementi garantiti.
	 * Cioe', sse ne saltano fuori na miseria meno, li riempie di ""
	 */
	public static List<String> splitMin(String u, String sep, int min_elements) {
		return split(u, sep, false, min_elements, Integer.MAX_VALUE);
	}

	/**
	 * Come split, ma mai piu di max_elements elementi
	 */
	public static List<String> splitMax(String u, String sep, int max_elements) {
		return split(u, sep, false, 0, max_elements);
	}

	/**
	 * Reversal of Java String.split
	 */
	public static String join(Collection<String> col, String separatore, String prefisso, String postfisso) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefisso);

		boolean first = true;
		for (String ss : col) {
			if (!first) {
				sb.append(separatore);
			}
			first = false;
			sb.append(ss);
		}
		sb.append(postfisso);

		return sb.toString();
	}

	public static String join(Collection<String> col, String separatore) {
		return join(col, separatore, "", "");
	}


	/**
	 * Ritorna una stringa di length caratteri presi a caso da seed.
	 * Per esempio: "abcde", 2 ==> "ca"
	 */
	public static String getRandomString(String seed, int length) {
		StringBuilder sb = new StringBuilder();
		int len = seed.length();
		if (len == 0) {
			throw new IllegalArgumentException("Seed must contain some characters.");
		}
		for (int t = 0; t < length; t++) {
			// The upper bound is len, so U.randomInt must exclude its upper bound for this index
			// to stay in range.
			sb.append(seed.charAt(U.randomInt(0, len)));
		}
		return sb.toString();
	}

	/**
	 * Cuts a string to length and adds dots dots, if necessary.
	 *
	 * @param s         il testo da "spalmare"
	 * @param maxLength La lunghezza risultante mai superiore a quella passata
	 * @param dots      Cosa mettere in fondo, se dovesse superare la lunghezza specificata. Lunghezza dots incluso.
	 * @param pads      Con cosa aggiungere in fondo della stringa, per farla arrivare a maxLength. Al limite ripeto x quel che serve.
	 */
	public static String sl(String s, int maxLength, String dots, String pads) {
		// dots must fit inside maxLength. For example ("abcdefgh", 5) gives "ab...".
		if (maxLength < dots.length()) {
			throw new IllegalArgumentException("MaxLength too short: " + maxLength);
		}
		if (s.length() > maxLength) {
			return s.substring(0, (maxLength - dots.length())) + dots;
		} else if (s.length() < maxLength && pads.length() > 0) {
			// One extra turn covers the remainder, and the cut trims it. For example ("ab", 5,
			// "...", "xy") gives 1 turn, then "abxyxy" is cut to "abxyx".
			int giri = (maxLength - s.length()) / pads.length();
			String pad = times(pads, giri + 1);
			s = s + pad;
			return s.substring(0, maxLength);
		} else {
			return s;
		}
	}

	public static String sl(String s, int maxLength, String dots) {
		return sl(s, maxLength, dots, "");
	}

	public static String sl(String s, int maxLength) {
		return sl(s, maxLength, "...");
	}

	public static boolean some(String s) {
		if (s == null) {
			return false;
		}
		return !s.isEmpty();
	}

	/**
	 * Une s1 n volte.
	 */
	public static String times(String s1, int n) {
		if (n <= 0 || s1.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(s1);
		}
		return sb.toString();
	}

	public static String urlencode(String s) {
		if (s == null) {
			return "";
		}
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			s = "";
		}
		return s;
	}

	/**
	 * On a decoding failure the input is returned unchanged.
	 */
	public static String urldecode(String s) {
		try {
			s = URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			// nothing...
		}
		return s;
	}

	/**
	 * Ritorna una stringa b64 di una stringa UTF8
	 */
	public static String b64encodeStr(String s) {
		return b64encode(s.getBytes(U.UTF8));
	}

	/**
	 * Ritorna una stringa b64 da un byte[]
	 */
	public static String b64encode(byte[] rawBase) {
		return Base64.getEncoder().encodeToString(rawBase);
	}

	/**
	 * Ritorna un array di byte dato una stringa b64
	 */
	public static byte[] b64decode(String base64Encoded) {
		return Base64.getDecoder().decode(base64Encoded);
	}

	/**
	 * Ritorna la stringa UTF8 data una stringa b64
	 */
	public static String b64decodeStr(String base64Encoded) {
		return new String(b64decode(base64Encoded), U.UTF8);
	}

	/**
	 * Ritorna una versione a prova di html injection di s
	 */
	public static String safeHtml(String s) {
		return XssFilter.encodeToHtml(s);
	}

	/**
	 * Il primo elemento non vuoto della lista
	 */
	public static String first(String... s) {
		for (String s0 : s) {
			if (!s(s0).isEmpty()) {
				return s0;
			}
		}
		return "";
	}

	/**
	 * {a=x, b=y} --> a:x b:y (chiavi ordinate)
	 */
	public static String joinAttributes(Map<String, String> map, char key_field_sep, char key_field_dividers) {
		StringBuilder sb = new StringBuilder();
		List<String> chiavi = new ArrayList<>(map.keySet());
		Collections.sort(chiavi);
		for (String k : chiavi) {
			if (sb.length() > 0) {
				sb.append(key_field_dividers);
			}
			sb.append(k).append(key_field_sep).append(map.get(k));
		}
		return sb.toString();
	}

	/**
	 * a:x b:y --> {a=x, b=y}
	 */
	public static Map<String, String> splitAttributes(String st, char key_field_sep, char key_field_dividers) {
		Map<String, String> mm = new HashMap<>();
		for (String s : U.split(st, "" + key_field_dividers)) {
			int posout = s.indexOf(key_field_sep);
			// posout > 0 means that a pair starting with the separator, such as ":x", becomes key
			// ":x" with an empty value. Later duplicate keys overwrite earlier ones.
			if (posout > 0) {
				mm.put(s.substring(0, posout), s.substring(posout + 1));
			} else {
				mm.put(s, "");
			}
		}
		return mm;
	}

	/**
	 * Legge da una stringa i Key:value assoc
	 */
	public static Map<String, String> splitAttributes(String st) {
		return splitAttributes(st, ':', ' ');
	}

	/**
	 * Scrive in una stringa i Key:Value separati da spazi
	 */
	public static String joinAttributes(Map<String, String> attrs) {
		return joinAttributes(attrs, ':', ' ');
	}


	/**
	 * Replaces a var in the form ${var}. Other usages of ${x} are replaced by "".
	 *
	 * @param st
	 * @param itemName nome della variabile
	 * @param value    valore
	 */
	public static String replaceVar(String st, String itemName, String value) {
		Map<String, String> map = new HashMap<>();
		map.put(itemName, value);
		return replaceVars(st, map, true);
	}

	/**
	 * Replaces a var in the form ${var}, if it's a known variable. Other usages of ${x} are left as is.
	 *
	 * @param st       testo con delle variabili
	 * @param itemName nome della variabile da sostituire
	 * @param value    valore da sostituire
	 */
	public static String replaceKnownVar(String st, String itemName, String value) {
		Map<String, String> map = new HashMap<>();
		map.put(itemName, value);
		return replaceVars(st, map, false);
	}


	/**
	 * Group 1 is lazy and group 2 takes the digits after a colon, so "${name:3}" gives k="name" and
	 * offset 3. "${a}" gives k="a" with an empty offset, which U.cint turns into 0.
	 */
	private static final Pattern patReplaceVars = Pattern.compile("\\$\\{(.+?)(?::(?=\\d+})|(?=}))(\\d*)}");

	/**
	 * Replaces vars in form ${var_name:x}, where x is the number of leading characters of the value to skip.
	 */
	public static String replaceVars(String stringaUser, Map<String, String> mapVar, boolean replaceUnknownByEmpty) {
		Matcher matcher = patReplaceVars.matcher(stringaUser);
		StringBuffer bufFin = new StringBuffer(stringaUser.length() + 10);
		while (matcher.find()) {
			String k = matcher.group(1);
			int offset = U.cint(matcher.group(2));
			String varUser;
			if (mapVar.containsKey(k)) { // Siccome e' in mapVar, la applico
				varUser = mapVar.get(k);
				if (offset > 0) {
					// An offset equal to or past the length of the value gives "". For example the
					// value "abc" with offset 3 gives "".
					if (offset < varUser.length()) {
						varUser = varUser.substring(offset);
					} else {
						varUser = "";
					}
				}
			} else if (replaceUnknownByEmpty) {
				varUser = "";
			} else {
				// An unknown variable is rebuilt from its parts. ${x:0} comes back as ${x},
				// because offset 0 is dropped.
				varUser = "${" + k + (offset > 0 ? ":" + offset : "") + "}";
			}
			// quoteReplacement keeps $ and \ in the value from being read as group references.
			matcher.appendReplacement(bufFin, Matcher.quoteReplacement(varUser));
		}
		matcher.appendTail(bufFin);
		return bufFin.toString();
	}


	/**
	 * Con dato strictFP, arrotondo i risultati anche in presenza di math.pow.. Questo potrebbe portare a lievi differenze di calcolo
	 */
	public static strictfp String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// Math.abs(Long.MIN_VALUE) stays negative, so it is clamped to MAX_VALUE instead.
		long absBytes = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
		if (absBytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(absBytes) / Math.log(unit));
		// th is the point just under the next unit that would round up to "1000.0" (for example
		// 999.95 kB). Values at or above it are promoted to the next exponent. The 0xd00 check
		// subtracts 52 to correct a float boundary case.
		long th = (long) (Math.pow(unit, exp) * (unit - 0.05));
		if (exp < 6 && absBytes >= th - ((th & 0xfff) == 0xd00 ? 52 : 0)) {
			exp++;
		}
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// For exponents above 4 the value is divided once beforehand, so Math.pow handles a
		// smaller range.
		if (exp > 4) {
			bytes /= unit;
			exp -= 1;
		}
		return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * La parte compresa tra inizio e fine
	 */
	public static String sub(String desc, int start, int end) {
		int f1 = safeStringIndex(desc, start);
		int f2 = safeStringIndex(desc, end);
		return f2 > f1 ? desc.substring(f1, f2) : "";
	}

	/**
	 * A negative start counts from the end, like Python slicing. The result is clamped to [0,
	 * length]. For example ("abc", -1) gives 2, and ("abc", -9) gives 0.
	 */
	public static int safeStringIndex(String s, int start) {
		if (start < 0) {
			start = s.length() + start;
		}
		if (start < 0) {
			return 0;
		}
		if (start > s.length()) {
			return s.length();
		}
		return start;
	}


	/**
	 * Shortcut per String.contains(text) (case-insensitive)
	 *
	 * @param str    The string to check
	 * @param search The substring to search for.
	 */
	public static boolean containsIgnoreCase(String str, String search) {
		str = s(str);
		search = s(search);
		final int len = search.length();
		if (len == 0) {
			return true; // contiene sempre la stringa vuota
		}
		final char cha = search.charAt(0);
		final char chaLow = Character.toLowerCase(cha);
		// Both cases of the first character serve as a quick filter before the full
		// case-insensitive regionMatches.
		final char chaUp = cha == chaLow ? Character.toUpperCase(cha) : cha;

		// The scan runs backward from the last position where the search text could still fit. If
		// search is longer than str, indx is negative and the loop never runs.
		int indx = str.length() - len;
		for (int i = indx; i >= 0; i--) {
			char fc = str.charAt(i); //first char
			if (fc == chaLow || fc == chaUp) { //first char match, so do a regionMatch
				if (str.regionMatches(true, i, search, 0, len)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Split in 2 part, from left-to-right. If no splitter is found, uses the string as first part.
	 *
	 * @return TupS con le due parti
	 */
	public static TupS splitInTwo(String value, String splitter) {
		if (s(splitter).isEmpty()) {
			throw new IllegalArgumentException("Separator must be a string of positive length.");
		}
		String st = s(value);
		int pos = st.indexOf(splitter);
		if (pos < 0) { // non c'e' splitter nel testo. Utilizzo la stringa direttamente
			// The original value is returned here, not st, so a null value passes through as the
			// first part.
			return tuple(value);
		}
		return tuple(sub(st, 0, pos), sub(st, pos + splitter.length(), Integer.MAX_VALUE));
	}

	/**
	 * Trasforma una collection in un array di stringhe.
	 */
	public static String[] asArray(final Collection<String> c) {
		return c == null || c.isEmpty() ? REFERENCE_STRING_ARRAY : c.toArray(REFERENCE_STRING_ARRAY);
	}

	private static final String[] REFERENCE_STRING_ARRAY = new String[0];

	/**
	 * Ritorna true se s è uno dei valori in input
	 */
	public static boolean isAny(final String s, String... in) {
		return isAny_impl(s, false, in);
	}

	/**
	 * Ritorna true se s è uno dei valori in input
	 */
	public static boolean isAny(final String s, Collection<String> in) {
		return isAny_impl(s, false, asArray(in));
	}


	/**
	 * Ritorna true se s è uno dei valori in input (case-insensitive)
	 */
	public static boolean isAnyIC(final String s, String... in) {
		return isAny_impl(s, true, in);
	}

	/**
	 * Ritorna true se s è uno dei valori in input
	 */
	public static boolean isAnyIC(final String s, Collection<String> in) {
		return isAny_impl(s, true, asArray(in));
	}

	@SuppressWarnings("ConstantConditions")
	private static boolean isAny_impl(final String s, boolean caseInsensitive, String... in) {
		if (in == null) {
			// A null list matches only a null s.
			return s == null;
		}
		for (String i : in) {
			if (i == null) {
				if (s == null) {
					return true;
				}
			} else {
				if (caseInsensitive) {
					if (i.equalsIgnoreCase(s)) {
						return true;
					}
				} else {
					if (i.equals(s)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static List<String> listOf(String... s) {
		return new ArrayList<>(iListOf(s));
	}

	/**
	 * Lista a dimensione fissa basata sull'array.
	 */
	public static List<String> iListOf(String... s) {
		return Arrays.asList(s);
	}

	public static Set<String> setOf(String... s) {
		return new HashSet<>(iListOf(s));
	}

	public static SortedSet<String> sortedSetOf(String... s) {
		return new TreeSet<>(iListOf(s));
	}

	public static Set<String> iSetOf(String... s) {
		return Collections.unmodifiableSet(setOf(s));
	}

	public static TupS tuple(String a) {
		return new TupS(a, "");
	}

	public static TupS tuple(String a, String b) {
		return new TupS(a, b);
	}

	/**
	 * Lowercase in locale english.
	 */
	public static String lc(final String s) {
		return s == null ? "" : s.toLowerCase(Locale.ENGLISH);
	}


	/**
	 * Uppercase in locale english.
	 */
	public static String uc(final String s) {
		return s == null ? "" : s.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * String.replace fatto da adulti
	 */
	public static String replace(String s, String oldValue, String newValue) {
		return s(s).replace(s(oldValue), s(newValue));
	}

}
