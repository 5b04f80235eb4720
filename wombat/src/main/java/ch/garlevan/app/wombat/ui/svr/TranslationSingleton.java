/*
 * Holds one process-wide LDecoder and translates keys through it. ServletContextTracker installs
 * that decoder at startup. The holder class creates the single instance on the first call to
 * getInstance, and both instance methods are synchronized, so a decoder swap and a lookup never
 * interleave.
 */
package ch.garlevan.app.wombat.ui.svr;

import it.garlevan.tpf.common.containers.LDecoder;

/**
 * This singleton class will store the default translation
 *
 */
public class TranslationSingleton {
    LDecoder oDec = null;

    private TranslationSingleton() {}

    public static TranslationSingleton getInstance() {
        return TranslationSingletonHolder.INSTANCE ;
    }
    
    private static class TranslationSingletonHolder {
        private static final TranslationSingleton INSTANCE = new TranslationSingleton();
    }
    
    public synchronized void setDecoder( LDecoder dec ) {
        oDec = dec;
    }

    public synchronized String kk( final String key ) {
        if (oDec == null ) {
            // Until a decoder is set, keys come back marked instead of translated. For example,
            // "x" becomes "!#x".
            return("!#" + key );
        } else {
            return oDec.k( key );
        }
    }
    
    public static String k( final String key ) {
        return getInstance().kk( key );
    }
    
}
