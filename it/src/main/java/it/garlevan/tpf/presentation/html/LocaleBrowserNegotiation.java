package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.Rxp;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * A class used to determine locale starting from browser data. It accepts the HTTP parameter "Accept-Language" (with
 * or without <i>q</i> value) and the computes the best matching locale from requested and available ones.<br>If nothing
 * can be found (i.e. no locale available) a default one (like "en_US") is returned.
 */
public class LocaleBrowserNegotiation {
    /**
     * Each pattern takes exactly two characters for language and country, so three-letter codes or
     * scripts never match.
     */
    static final Pattern PATTERN_LANG=Pattern.compile("^\\s*(..)\\s*$");
    static final Pattern PATTERN_LOCALE=Pattern.compile("^\\s*(..)[_-](..)\\s*$");
    /**
     * Checked first because it is the only form with ";q="; the country group may be empty, e.g.
     * "en;q=0.8" gives "en", "", 80.
     */
    static final Pattern PATTERN_QVAL=Pattern.compile("^\\s*(..)[_-]*(.*)\\s*;\\s*q=([\\d.]+)\\s*$");

    public static final String DEFAULT_LANGUAGE = "en";
    public static final String DEFAULT_COUNTRY = "US";

    /**
     * Default languages which will be used if no correct answer could be provided.
     */
    private String defaultLanguage = DEFAULT_LANGUAGE, defaultCountry= DEFAULT_COUNTRY;

    /**
     * Table containing locales found on disk
     */
    LTable ltAvailableLocales=new LTable();

    /**
     * Table containing locales requested from the browser
     */
    LTable ltRequestedLocales=new LTable();

    /**
     * Answer given on end of calculation
     */
    private String answerLanguage="", answerCountry="";


    public void setDefaults(String defaultLanguage, String defaultCountry) {
        this.defaultLanguage=defaultLanguage;
        this.defaultCountry=defaultCountry;
    }

    /**
     * This method is mandatory. It is called with the full string passed by the HTTP header. Accepted values are like
     * "IT_it, en, en-US; it; en_GB;q=0.3, es_SP;q=0.4", and are valid locale/language codes. In case no country is
     * given, "" is set as default.
     */
    public void setBrowserAccepts(String browserLocales) {
        if (browserLocales==null)
            return;

        Rxp qval_rexp=Rxp.build(PATTERN_QVAL);
        Rxp locl_rexp=Rxp.build(PATTERN_LOCALE);
        Rxp lang_rexp=Rxp.build(PATTERN_LANG);

        String myLang="", myCou="";
        // These are declared outside the loop, so an entry matching no pattern re-adds the
        // previous entry's values.
        int qval=100;

        ArrayList<String> lst = U.split(browserLocales, ",");
        for (int i=0; i<lst.size(); i++) {

            String single_locale=lst.get(i);

            if (qval_rexp.matches(single_locale)) {
                myLang = qval_rexp.getGroup(1);
                myCou = qval_rexp.getGroup(2);
                // q is scaled to an integer percent, e.g. q=0.35 becomes 35, so it can be sorted
                // as an int column.
                qval = (int) (100F * U.cfloat(qval_rexp.getGroup(3)));
            }

            else if (locl_rexp.matches(single_locale)) {
                myLang = locl_rexp.getGroup(1);
                myCou = locl_rexp.getGroup(2);
                qval = 100;
            }

            else if (lang_rexp.matches(single_locale)) {
                myLang = lang_rexp.getGroup(1);
                myCou = "";
                qval = 100;
            }


            if (myLang.length()>0) {
                int cur_row=ltRequestedLocales.numRows();
                ltRequestedLocales.putS(cur_row, 0, myLang);
                ltRequestedLocales.putS(cur_row, 1, myCou);
                ltRequestedLocales.putI(cur_row, 2, qval);
            }
        }

        // Descending by q; the loop in solve stops at the first request with any available
        // language, so this order sets priority.
        ltRequestedLocales.sortI(2, false);
    }

    public void setAvailableLocales(List<String> availableLocales) {
        Rxp localeExtractor=Rxp.build(PATTERN_LOCALE);

        for (int i=0; i<availableLocales.size(); i++) {
            String want_locale=availableLocales.get(i);

            String lc="", cc="";
            // Entries not shaped like "xx_YY" or "xx-YY" are skipped silently.
            if (localeExtractor.matches(want_locale)) {
                int cur_rw=ltAvailableLocales.numRows();

                ltAvailableLocales.putS(cur_rw, 0, localeExtractor.getGroup(1));
                ltAvailableLocales.putS(cur_rw, 1, localeExtractor.getGroup(2));
            }
        }
    }

    /**
     * Same as the previous, except it takes a string in the form "en_US|it_IT|es_SP|..."
     */
    public void setAvailableLocales(String availableLocales) {
        setAvailableLocales(U.split(availableLocales, "|"));
    }

    public void solve() {
        for (int i=0; i<ltRequestedLocales.numRows(); i++) {
            String requestLang=ltRequestedLocales.getS(i, 0);
            String requestCount=ltRequestedLocales.getS(i, 1);

            // Supported country list
            List<String> laC = getCountriesForLanguage(requestLang);

            // If the country is not supported, i.e. only language matches, return first country which is found
            if (laC.size()>0) {
                // Country match is case-insensitive; with no exact match the first available
                // country for that language is used, which depends on listing order.
                for (String coun : laC)
                    if (coun.equalsIgnoreCase(requestCount)) {
                        // Succesfull, that full locale is supported
                        answerLanguage=requestLang;
                        answerCountry=requestCount;
                        return;
                    }

                // Succesfull, but only with language
                answerLanguage=requestLang;
                answerCountry=laC.get(0);
                return;
            }

        }

        // Fail, could not find anything which goes well, return default
        answerLanguage=defaultLanguage;
        answerCountry=defaultCountry;
    }

    private List getCountriesForLanguage(String requestLang) {
        ArrayList coons=new ArrayList();

        // For each supported language
        for (int j=0; j<ltAvailableLocales.numRows(); j++) {
            String his_lang=ltAvailableLocales.getS(j, 0);
            String his_co=ltAvailableLocales.getS(j, 1);

            // Maybe a language?
            if (his_lang.equalsIgnoreCase(requestLang))
                coons.add(his_co);
        }

        return coons;
    }

    public String getLanguage() {
        // Case is normalised only on output, so "IT" and "it" inputs give the same "it_IT".
        return answerLanguage.toLowerCase();
    }

    public String getCountry() {
        return answerCountry.toUpperCase();
    }

    public String getLocaleName() {
        return getLanguage()+"_"+getCountry();
    }

    /**
     * Loads every locale found in the said directory. Every locale-file is assumed to be called ending "_xx_YY.properties",
     * and it is assumed to be valid.
     */
    public void loadLocalesFromDisk(String directory) {
        ArrayList files = U.listFiles(directory, ".properties");

        // Load file names
        Set<String> nnn=new HashSet<String>();
        // The set drops duplicates when several property files share a locale suffix; HashSet
        // order then decides the fallback country in solve.
        Rxp loc_nam=Rxp.build("_(.._..)\\.properties");
        for (int i=0; i<files.size(); i++) {
            String fil_nam = (String) files.get(i);
            if (loc_nam.matches(fil_nam)) {
                nnn.add(loc_nam.getGroup(1));
            }
        }

        setAvailableLocales(new ArrayList<String>(nnn));
    }

    public void loadLocalesFromDisk(ServletContext ctx) {
        loadLocalesFromDisk(ctx.getRealPath("/WEB-INF/LIntl/"));
    }

    public LTable getAvailableLocales() {
        return ltAvailableLocales;
    }

    public LTable getRequestedLocales() {
        return ltRequestedLocales;
    }
}
