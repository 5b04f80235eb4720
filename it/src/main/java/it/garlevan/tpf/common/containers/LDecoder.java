package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.TextFile;
import it.garlevan.tpf.TimeFormat;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.tuples.TupS;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-locale decoder for lookup tables ("viste") and translation bundles. Tables and cached
 * bundles live in a Hashtable shared through the ServletContext, so every decoder built with the
 * same base sees the same views.
 */
public class LDecoder implements Serializable {

  public final static String SERVER_TIME_ZERO = "__time_zero";
  public final static String TIME_ZERO = "1973-07-16 06:30:00";
  
  public final static String SERVER_TIME_ZERO_NEW = "__time_zero_new";
  public final static String TIME_ZERO_NEW = "2021-07-16 06:30:00";
  
  public static final String DATEFORMAT_DECIMAL_SEPARATOR = "__dateformat_decsep";
  
  public static final String DATEFORMAT_THOUSAND_SEPARATOR = "__dateformat_thosep";

  final static Logger logger        = LoggerFactory.getLogger(LDecoder.class);

  String stPathTabelle = "";
  String stPathLocale  = "";
  Hashtable hTabelle;

  String stResourceBundle = "";
  String stLocaleLanguage = "";
  String stLocaleCountry  = "";

  transient Map<String, String> translation = null;
  
  Map<String, String> currentOverrides = Collections.emptyMap();

  boolean             doNotTranslate   = false;

  private static String PATH_SERVLET_CONTEXT = "LDecoder/";

  public static final String NUMBERFORMAT_DEFAULTDIGITS = "numberformat_defaultdigits";
  public static final String DATEFORMAT_COMPLETE = "dateformat_complete";
  public static final String DATEFORMAT_DATE = "dateformat_date";
  public static final String DATEFORMAT_COMPLETESHORT = "dateformat_completeshort";
  public static final String DATEFORMAT_TIME = "dateformat_time";
  public static final String DATEFORMAT_TIMESHORT = "dateformat_timeshort";
  public static final String DATEFORMAT_FLOW = "dateformat_flow";

  public LDecoder(ServletContext ctx, String base) {
    if (ctx != null) {
      // Inizializza il decoder con percorso di partenza relativo alla 'base' data
      base = Str.ensureEndsWith(base, "/");
      // base already ends in "/"; a null result means the folder cannot be mapped and
      // construction fails.
      stPathTabelle = ctx.getRealPath(base + "WEB-INF/LDec/");
      stPathLocale = ctx.getRealPath(base + "WEB-INF/LIntl/");
      if (stPathTabelle == null) {
        throw new IllegalArgumentException("Missing Path: " + base + "WEB-INF/LDec/");
      }
      if (stPathLocale == null) {
        throw new IllegalArgumentException("Missing Path: " + base + "WEB-INF/LIntl/");
      }
      stPathTabelle = Str.ensureEndsWith(stPathTabelle, "/");
      stPathLocale = Str.ensureEndsWith(stPathLocale, "/");

      // Se non trovo la tabella di Hashing nel Servlet Context la creo (e la rimetto nel Servlet Context)
      hTabelle = (Hashtable) ctx.getAttribute(PATH_SERVLET_CONTEXT + base);
      if (hTabelle == null) {
        hTabelle = new Hashtable();
        ctx.setAttribute(PATH_SERVLET_CONTEXT + base, hTabelle);
      }
    } else {
      logger.error("LDecoder being built with no ServletContext - for tests only.");
      // Without a context the paths are relative to the working directory and the table is private
      // to this instance.
      stPathTabelle = Str.ensureEndsWith(base + "/WEB-INF/LDec/", "/");
      stPathLocale = Str.ensureEndsWith(base + "/WEB-INF/LIntl/", "/");

      hTabelle = new Hashtable();

      logger.error("LDecoder: Tabelle " + stPathTabelle + " - Locale: " + stPathLocale + " (relative to CWD: '"
          + System.getProperty("user.dir") + "')");
    }
  }

  /**
   * Copy constructor used by asNonTranslatingDecoder: the shared table and translation map are the
   * same objects, not copies.
   */
  private LDecoder(LDecoder from) {
    stPathTabelle = from.stPathTabelle;
    stPathLocale = from.stPathLocale;
    hTabelle = from.hTabelle;

    stResourceBundle = from.stResourceBundle;
    stLocaleLanguage = from.stLocaleLanguage;
    stLocaleCountry = from.stLocaleCountry;
    translation = from.translation;
    currentOverrides = from.currentOverrides;

    doNotTranslate = from.doNotTranslate;
  }

  /*
   * Metodi per il caricamento delle tabelle
   */

  public int doLoadVista(String aNomeVista, String aNomeTabella, int aColK, int aColV) {
    ArrayList<String> vKey = new ArrayList<>();
    ArrayList<String> vVal = new ArrayList<>();

    String[] ff = null;

    String stFile = stPathTabelle + aNomeTabella;

    try {
      // Rows are pipe-separated; a row with fewer fields than aColK or aColV throws, and the catch
      // below stops loading at that row, keeping the rows read so far.
      for (String brRaw : TextFile.loadFileAsRows(stFile)) {   
        
        if (brRaw.isEmpty()) {
          continue; 
        }
        
        // Keys and values are appended in parallel, so index i of /K always matches index i of /V.
        ff = Str.split(brRaw, "|").toArray(new String[0]);
        String k = ff[aColK];
        String v = ff[aColV];

        String dk = decodeIfNeeded(k);
        String dv = decodeIfNeeded(v);

        vKey.add(dk);
        vVal.add(dv);
      }

    } catch (Throwable e) {
      logger.error("Error loading vista {} from {} K: {} V: {}", aNomeVista, aNomeTabella,
          aColK, aColV, e);
    }

    // Imposto i vettori della Tabella nella Hashtable.
    // Se la vista esiste viene sovrascritta (senza svuotare la hashtable)
    // per cui possiamo aggiornare la vista a caldo.
    hTabelle.put(getNomeVista(aNomeVista, "/V"), vVal);
    hTabelle.put(getNomeVista(aNomeVista, "/K"), vKey);

    return vVal.size();
  }

  private String decodeIfNeeded(String raw) {
    
    // Strings shorter than three characters can never be "#x#", so they pass unchanged; "##" also
    // passes unchanged.
    if (raw.length() < "#k#".length()) {
      return raw;
    } 
    
    String translation = "";
    
    // A field written as "#key#" is replaced by its translation, e.g. "#lbl_ok#" becomes
    // k("lbl_ok"); this needs the bundle loaded before the view.
    if (raw.startsWith("#") && raw.endsWith("#")) {
      translation = raw.substring(1, raw.length() - 1);
      translation= k(translation);
    } else {
      translation = raw;
    }
    return translation;
  }

  /*
   * Index (o K) sono l'inizio a 0 del campo della Chiave nel file Value (o V) sono l'inizio a 0 del
   * campo del Valore nel file Tabella
   */

  public int load(String aNomeVista, String aNomeTabella, int aColK, int aColV) {
    int esiti = 0;
    // Se la vista e' gia' nella Hashtable della Servlet non la ricarichiamo
    if (!(hTabelle.containsKey(getNomeVista(aNomeVista, "/K")))) {
      esiti = doLoadVista(aNomeVista, aNomeTabella, aColK, aColV);
    }
    return esiti;
  }

  /*
   * Metodi per la 'decodifica' :-)
   */

  public String decode(String aNomeVista, String aValore) {
    ArrayList vKey = (ArrayList) hTabelle.get(getNomeVista(aNomeVista, "/K"));
    ArrayList vVal = (ArrayList) hTabelle.get(getNomeVista(aNomeVista, "/V"));

    if (vKey == null || vVal == null) {
      return "**** View '" + getNomeVista(aNomeVista, "") + "' is not currently loaded ***";
    }

    // Decodifica
    for (int i = 0; i < vKey.size(); i++) {
      String Key = (String) vKey.get(i);
      if (aValore.equals(Key)) {
        return (String) vVal.get(i);
      }
    }

    return "";
  }

  /**
   * Get a copy of the keys as an ArrayList.
   */
  public ArrayList keysAsArrayList(String aNomeVista) {
    return cloneInternalList(getNomeVista(aNomeVista, "/K"));
  }

  /**
   * Get a copy of the values as an ArrayList.
   */
  public ArrayList valuesAsArrayList(String aNomeVista) {
    return cloneInternalList(getNomeVista(aNomeVista, "/V"));
  }

  private ArrayList cloneInternalList(String name) {
    ArrayList vVal = (ArrayList) hTabelle.get(name);

    // Ritorna le key/value se la vista e' caricata
    if (vVal == null) {
      // ... altrimenti una lista di uno che dice che non e' stata caricata :-)
      vVal = new ArrayList();
      vVal.add("** View not loaded: '" + name + "' **");
    }

    // Shallow clone, so callers cannot change the shared list.
    return (ArrayList) vVal.clone();
  }

  /*****************************************************************************/

  /**
   * Load the bundle named (or ''). Optionally overriding some keys.
   * 
   * @param stResourceBundle the name of the bundle (non-qualified).
   * @param overrides some optional values to overwrite on top of the original bundle.
   * @throws TechException when the translation could not be loaded.
   */
  public void loadBundleForLocale(String stResourceBundle, Map<String, String> overrides)
      throws TechException {
    this.stResourceBundle = stResourceBundle;
    // Overrides are kept so k() can rebuild the same map after deserialization, where translation
    // is transient and comes back null.
    currentOverrides = overrides;
    try {
      // The cache key includes the overrides, so each set of overrides for a bundle and locale gets
      // its own map.
      translation = getTranslationFromCache(stResourceBundle, stLocaleLanguage, stLocaleCountry, overrides);
    } catch (SecurityException sex) {
      logger.warn("loadBundleForLocale: " + sex.toString());
    }
    if (translation == null) {
      throw new TechException("Impossibile caricare Locale: '" + stResourceBundle + "_"
          + stLocaleLanguage + "_" + stLocaleCountry + ".properties'");
    }
  }

  /**
   * Load the bundle named (or ''), with no overrides.
   * 
   * @param stResourceBundle the name of the bundle (non-qualified).
   * @throws TechException when the translation could not be loaded.
   */
  public void loadBundleForLocale(String stResourceBundle)
      throws TechException {
    loadBundleForLocale(stResourceBundle, Collections.emptyMap());
  }

  public void loadDebugLanguageBundleForLocale(String stLanguage, String stCountry, String... optionalKeys) throws TechException {
    setLocale(stLanguage, stCountry);
    // Debug bundles are built only from the given "key=value" pairs and are not cached in the
    // shared table.
    stResourceBundle = stLanguage + "_" + stCountry;
    try {
      Map<String, String> ks = new HashMap<>();
      for (String kv : optionalKeys) {
        TupS tt = Str.splitInTwo(kv, "=");
        ks.put(tt.first, tt.last);
      }
      translation = Collections.unmodifiableMap(ks);
    } catch (SecurityException sex) {
      logger.warn("loadBundleForLocale: " + sex.toString());
    }
  }

  private Map<String, String> getTranslationFromCache(String bundle, String language, String country, Map<String, String> overrides) {
    String key = "TRANSLATION__" + bundle + "_L:" + language + "_C:" + country
        + "_O:" + new TreeMap<>(overrides);
    if (hTabelle.containsKey(key)) {
      return (Map<String, String>) hTabelle.get(key);
    } else {
      Map<String, String> localeBundle =
          getTranslationFromDisk(bundle, language, country, overrides);
      hTabelle.put(key, localeBundle);
      return localeBundle;
    }
  }

  private Map<String, String> getTranslationFromDisk(String bundle, String language, String country, Map<String, String> overrides) {
    Map<String, String> localeBundle = new HashMap<>();
    // LIntlLoader makes ResourceBundle read properties files from the LIntl folder instead of the
    // classpath.
    ResourceBundle b = ResourceBundle.getBundle(bundle, new Locale(language, country), new LIntlLoader());
    Enumeration<String> keys = b.getKeys();
    while (keys.hasMoreElements()) {
      String k = keys.nextElement();
      String v = (String) b.getObject(k);
      localeBundle.put(k.intern(), v.intern());
    }
    // Overrides are applied last, so they win over keys of the same name in the bundle.
    for (Map.Entry<String,String> optVal : overrides.entrySet()) {
      localeBundle.put(optVal.getKey().intern(), optVal.getValue().intern());
    }
    return Collections.unmodifiableMap(localeBundle);
  }

  /*****************************************************************************/

  /*
   * Metodi per la traduzione
   */

  // Cerca una stringa
  private String getStringFromBundle(String key) {
    if (translation != null && translation.containsKey(key)) {
      return translation.get(key);
    }
    return "";
  }

  // Imposta il Locale corrente in base ai 2 parametri
  public void setLocale(final String stLocaleLanguage, final String stLocaleCountry) {
    this.stLocaleLanguage = stLocaleLanguage;
    this.stLocaleCountry = stLocaleCountry;
  }
  
  /**
   * Set locale from a properties file.
   * 
   * @param stLocaleKey not used.
   * @param servletContext the context the properties are loaded from.
   * @param langKey the key of the language.
   * @param langDefault the default language.
   * @param countryKey the key of the country.
   * @param countryDefault the default country.
   * @throws TechException
   */
  public void setLocaleFromProperties(String stLocaleKey, ServletContext servletContext, String langKey, String langDefault, String countryKey, String countryDefault) throws TechException {
    LProperties properties = new LProperties();
    properties.load(servletContext);
    this.stLocaleLanguage = properties.getS(langKey, langDefault);
    this.stLocaleCountry = properties.getS(countryKey, countryDefault);
  }

  // Metodo 'decode' specifico per le lingue!
  public String k(String key) {
    // In non-translating mode keys come back unchanged, except dateformat_ keys, which still need
    // their real patterns.
    if (doNotTranslate && !key.startsWith("dateformat_")) {
      return key;
    }
    try {
      if (translation != null) {
        if ( translation.containsKey(key) ) {
          return translation.get(key);
        } else {
          logger.warn("LOCALE [" + stLocaleLanguage + "_" + stLocaleCountry + "] Chiave mancante: '" + key + "'");
          // A missing key is returned wrapped in '#', so it shows up visibly instead of as blank
          // text.
          return "#" + key + "#";
        }
      } else {
        if (stResourceBundle.length() > 0) {
          // Caso in cui si è ricostruito dopo Serializzazione
          try {
            loadBundleForLocale(stResourceBundle, currentOverrides);
            // Single retry: if loading succeeds translation is set; if it fails the exception is
            // caught, so it does not recurse forever.
            return k(key);
          } catch (TechException te) {
            logger.error("#RESBUNDLE_ERROR_1#", te);
            return "#RESBUNDLE_ERROR_1#";
          }
        } else {
          return "#RESBUNDLE_ERROR_2#";
        }
      }

    } catch (Throwable e) {
      logger.error("LOCALE [" + stLocaleLanguage + "_" + stLocaleCountry + "] Chiave: '" + key + "':", e);
    }
    return ("##ERR##");
  }

  public Locale getLocale() {
    return new Locale(stLocaleLanguage, stLocaleCountry);
  }

  private String getNomeVista(String aNomeVista, String aPrefisso) {
    if (doNotTranslate) {
      // Non-translating views get their own namespace so untranslated "#key#" values are not mixed
      // with translated ones.
      return Str.str("__NONTRANSLATING__/", aNomeVista, aPrefisso);
    }
    if (stLocaleLanguage.length() > 0 ) {
      // Views are cached per locale, e.g. "it_IT/stati/K", because their values may hold
      // translated text.
      return Str.str(stLocaleLanguage, "_", stLocaleCountry, "/", aNomeVista, aPrefisso);
    } else {
      return Str.str(aNomeVista, aPrefisso);
    }
  }

  class LIntlLoader extends ClassLoader {
    @Override
    protected URL findResource(String name) {
      String fileName = stPathLocale + name;
      File f = new File(fileName);
      try {
        return f.toURL();
      } catch (MalformedURLException e) {
        // falls back to the default lookup
      }
      // Reached only if the file path cannot be turned into a URL.
      return super.findResource(name);
    }
  }

  @Deprecated
  public void setDefaultDigits(int n) {
    logger.error("Cannot set default digits - doing nothing");
  }

  public int getDefaultDigits() {
    String digits = k("numberformat_defaultdigits");
    // A missing key yields "#numberformat_defaultdigits#", which is non-empty and goes to U.cint,
    // so the fallback of 1 only covers an empty value.
    if (Str.some(digits)) {
      return U.cint(digits);
    } else {
      return 1;
    }
  }
  
  /**
   * Adds the two reference instants as epoch milliseconds in the server's default time zone, plus
   * the locale's decimal and grouping separators. Changes and returns the given map.
   */
  public Map<String, String> addTimeZero(Map<String, String> tt) {
    String ltime_zero = Long.toString(U.stringToDate(TIME_ZERO, TimeFormat.DATA_MYSQL).getTime());
    String ltime_zero_new = Long.toString(U.stringToDate(TIME_ZERO_NEW, TimeFormat.DATA_MYSQL).getTime());
    tt.put(SERVER_TIME_ZERO, ltime_zero);
    tt.put(SERVER_TIME_ZERO_NEW, ltime_zero_new);

    NumberFormat nf = NumberFormat.getInstance(getLocale());
    
    if (nf instanceof DecimalFormat) {
      DecimalFormatSymbols dfs = ((DecimalFormat) nf).getDecimalFormatSymbols();
      
      tt.put(DATEFORMAT_DECIMAL_SEPARATOR, "" + dfs.getDecimalSeparator());
      tt.put(DATEFORMAT_THOUSAND_SEPARATOR, "" + dfs.getGroupingSeparator());
    }

    return tt;
  }
  
  /**
   * Return a subset of this context's translations with a "starts-with" rule.
   * 
   * @param prefixes the prefixes of the keys that will be included.
   * @return the sub-set
   */
  public Map<String, String> getTranslation(String... prefixes) {
    if ( translation == null ) {
      throw new IllegalArgumentException("Translation not currently loaded.");
    }
    // A key is kept if it starts with any prefix; with no prefixes the result only holds the
    // entries from addTimeZero.
    final Set<String> matchSet = Str.setOf(prefixes);
    Map<String, String> ttt = new HashMap<>();
    for (String k : translation.keySet()) {
      if ( includedPrefix(matchSet, k) ) {
        ttt.put(k, translation.get(k));
      }
    }
    return addTimeZero(ttt);
  }
  
  /**
   * Return a dump of the current translation.
   * 
   * @return a copy of the complete map of this context translation.
   */
  public Map<String, String> getCompleteTranslation() {
    if ( translation == null ) {
      throw new IllegalArgumentException("Translation not currently loaded.");
    }
    Map<String, String> ttt = new HashMap<>();
    for (String k : translation.keySet()) {
      ttt.put(k, translation.get(k));
    }
    return addTimeZero(ttt);
  }

  private boolean includedPrefix(Set<String> matchSet, String k) {
    for (String m: matchSet) {
      if(k.startsWith(m)) {
        return true;
      }
    }
    return false;
  }

  public LDecoder asNonTranslatingDecoder() {
    LDecoder nonTranslatingDecoder = new LDecoder(this);
    nonTranslatingDecoder.doNotTranslate = true;
    return nonTranslatingDecoder;
  }

  public boolean isDoNotTranslate() {
    return doNotTranslate;
  }

  /**
   * Decode a table.
   * 
   * @param lt the table that stores the values.
   * @param columnForKey column in the key.
   * @param columnForValue column in the value.
   * @param emptyOrDefault value to be returned if the key is not found.
   * @param keyValue the key that will be looked for.
   * 
   * @return the looked-up value or the default value.
   */
  public static String decode(LTable lt, int columnForKey, int columnForValue, String emptyOrDefault, String keyValue) {
    // find returns -1 when the key is not present.
    int row = lt.find(columnForKey, keyValue);
    if ( row == -1 ) {
      return emptyOrDefault;
    }
    
    return lt.getS(row, columnForValue);
  }
}
