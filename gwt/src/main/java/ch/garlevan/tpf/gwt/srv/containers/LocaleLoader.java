package ch.garlevan.tpf.gwt.srv.containers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.garlevan.tpf.U;
import it.garlevan.tpf.Web;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.presentation.html.LocaleBrowserNegotiation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Grabs what is in the LDecoder object and translates
 * it into JSON.
 *
 * The result is a JS fragment declaring the current translation,
 * the locale attributes and the possible locales.
 *
 */
public class LocaleLoader {

    private static final Logger logger = LoggerFactory.getLogger(LocaleLoader.class);
    
    HttpServletRequest request = null;
    String applName = "";
    /**
     * Stays the empty map if loading the locale fails, so the JS then declares an empty
     * translation object.
     */
    Map<String, String> translations = Collections.EMPTY_MAP;
    ObjectMapper objectMapper = new ObjectMapper();
    String urlForRestart = "";

    /**
     * One shot function: creates the loader, computes and returns the JS fragment to be included in a GWT loading page.
     * Use this function!
     * @param request
     * @param applName
     * @param urlForRestart
     * @return the JS fragment
     */
    public static String generate(HttpServletRequest request, String applName, String urlForRestart) {
        LocaleLoader ldr = new LocaleLoader();
        ldr.setup(request, applName, urlForRestart);
        return ldr.generateJS();
    }
    
    /**
     * setup the request.
     * @param req
     * @param appName 
     * @param urlRestart
     */
    public void setup(HttpServletRequest req, String appName, String urlRestart) {
        this.request = req;
        this.applName = appName;
        this.urlForRestart = urlRestart;
    }
    
    /**
     * Builds the JS text fragment
     * @return the JS fragment
     */
    public String generateJS() {
        // An explicit "_tpfl" parameter overrides browser negotiation and must look like
        // "lang_COUNTRY", for example "it_CH".
        String reqdLocale = Web.get(request, "_tpfl");
        LocaleBrowserNegotiation lbn = solveLocale(); // turns default, user reqd and browser locales into the best possibility for our application
        
        // Produce the locale els
        LocaleTuple loc = null;
        if (reqdLocale.isEmpty()) loc = LocaleTuple.build(lbn.getLanguage(), lbn.getCountry());
        else loc = LocaleTuple.build(reqdLocale);
        LDecoder oDec = loadLocale(loc); // The decode is also stored in the HttpSession
        
        // Obtains the translated names of each locales
        Map<String, String> locales = getPossibleLanguages(oDec, lbn, applName);
        
        // Reset at the desired locale
        loadLocale(loc);
        
        // The final pieces : attributes and the current translation
        Map<String, String> attrs = new HashMap<>();
        attrs.put("_TpfCurrentLocale", loc.toString() );
        attrs.put("_TpfUrlForRestart", urlForRestart );
                
        // Builds the JS in a snap
        StringBuilder sb = new StringBuilder();
        sb .append("var ")
                .append("_TpfCurrentTranslation")
                .append(" = ")
                .append(toJson(translations))
                .append(";\n");
        sb .append("var ")
                .append("_TpfLocaleAttrs")
                .append(" = ")
                .append(toJson(attrs))
                .append(";\n");
        sb .append("var ")
                .append("_TpfPossibleLocale")
                .append(" = ")
                .append(toJson(locales))
                .append(";\n");
         
        return sb.toString();
    }
    
    /**
     * Determine what locale to use.
     * @return the most adequate possible locale.
     */
    private LocaleBrowserNegotiation solveLocale() {
        String localeToLoad = request.getHeader("Accept-Language");
        LocaleBrowserNegotiation lbn = new LocaleBrowserNegotiation();
        // Falls back to en_US when no available locale matches the browser's Accept-Language.
        lbn.setDefaults("en", "US");
        lbn.loadLocalesFromDisk( request.getSession().getServletContext() );
        lbn.setBrowserAccepts(localeToLoad);
        lbn.solve();
        return lbn;
    }

   
    /**
     * Scans all the available locales and tries to load each of them.
     * 
     * The label generated is associated to 00-LanguageName
     * this means that there must be such a variable available
     * on *every* file.
     *
     * @param oDec
     * @param lbn
     * @param app
     * @return locale name to translated language name
     */
    private Map<String, String> getPossibleLanguages(LDecoder oDec, LocaleBrowserNegotiation lbn, String app) {
        Map<String, String> locales = new HashMap<>();

        LTable ltL = lbn.getAvailableLocales(); // use this as main source of knowledge
        for (int i = 0; i < ltL.numRows(); i++) {
            String lang = ltL.getS(i, 0);
            String cou = ltL.getS(i, 1);
            // Loading every bundle mutates the decoder passed in, which is the one kept in the
            // session.
            oDec.setLocale(lang, cou);
            String name;
            try {
                oDec.loadBundleForLocale(app);
                // Each locale bundle must define "00-LanguageName"; a bundle that fails to load is
                // shown as "-ERR-".
                name = oDec.k("00-LanguageName");
            } catch (TechException e) {
                name = "-ERR-";
            }
            LocaleTuple lt = LocaleTuple.build(lang, cou);
            // Keys use the same "lang_COUNTRY" form as _TpfCurrentLocale, for example "en_US".
            locales.put(lt.toString(), name);
        } // for

        return locales;
    }
  
    /**
     * Here we load a new bundle associated to this locale.
     * @param reqLocale
     * @return the decoder stored in the HttpSession
     */
    private LDecoder loadLocale(LocaleTuple reqLocale) {
        // Creates the session if needed; the context and decoder live under "TPF_CONTESTO" and
        // "TPF_DECODER" and are reused on later requests.
        HttpSession httpSession = request.getSession(true);
        ServletContext httpContext = httpSession.getServletContext();
        
        LContext userContext = (LContext) httpSession.getAttribute("TPF_CONTESTO");
        if (userContext == null) {
            userContext = new LContext();
            httpSession.setAttribute("TPF_CONTESTO", userContext);
        }
        LDecoder decoder = (LDecoder) httpSession.getAttribute("TPF_DECODER");
        if (decoder == null) {
            decoder = new LDecoder(httpContext, "");
            httpSession.setAttribute("TPF_DECODER", decoder);
        }
        
        // Can we load the locale ?
        try {
            decoder.setLocale(reqLocale.lang, reqLocale.cou);
            decoder.loadBundleForLocale(applName);
            this.translations = decoder.getCompleteTranslation();
        } catch (TechException | MissingResourceException e) {
            // On failure the previous translations are kept and the decoder may be left set to the
            // requested locale.
            logger.error("Cannot load locale " + reqLocale);
        }
        
        return decoder;
    }
    
    /**
     * Return the best possible JSON representation of
     * the object provided.
     * @param m
     * @return a String or the translated exception
     */
    public String toJson(Object m) {
        try {
            // '<' is escaped so that the fragment cannot close an enclosing script tag
            return objectMapper.writeValueAsString(m).replace("<", "\\u003c");
        } catch (JsonProcessingException e) {
            logger.error( U.stringifyException(e) );
        }
        // On a serialization error the fragment contains the bare text --ERR--, which is not a
        // valid JS value.
        return "--ERR--";        
    }            
        
    /**
     * Mini-container for locales
     */
    public static class LocaleTuple {
        String lang = "";
        String cou = "";
        
        public static LocaleTuple build(String l, String c) {
            LocaleTuple x = new LocaleTuple();
            x.lang = l;
            x.cou = c;
            return x;
        }
        
        /**
         * Input without an underscore gives an empty country, and any part after
         * the second underscore is dropped: "de_CH_x" gives de/CH.
         */
        public static LocaleTuple build(String ln_co) {
            String [] s = ln_co.split("_");
            return build(s[0], s.length > 1 ? s[1] : "");
        }
        
        @Override
        public String toString() {
            return lang + "_" + cou;
        }
    }        
}
