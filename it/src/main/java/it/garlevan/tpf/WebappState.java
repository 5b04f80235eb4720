package it.garlevan.tpf;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton che tiene alcune informazioni di properties che possono cambiare a runtime.
 */
public class WebappState {
    // Singleton
    private static WebappState oMe = null;
    private WebappState(){
        // Absolutely nothing!
    }

    /**
     * Restituisce l'unica istanza di questo oggetto.
     * @return WebappState
     */
    public synchronized static WebappState getState(){
        if(null == oMe) {
            oMe = new WebappState();
        }

        return oMe;
    }


    /**
     * All state is guarded by the instance lock through the synchronized accessors.
     */
    private boolean bDbChecked     = false;
    /**
     * The webapp starts online until someone changes it.
     */
    private boolean bWebappOnline  = true;
    private Map<String, String> mContext = new HashMap<String, String>();

    public synchronized boolean isDbChecked() {
        return bDbChecked;
    }

    public synchronized void setDbChecked(boolean bDbChecked) {
        this.bDbChecked = bDbChecked;
    }

    public synchronized boolean isWebappOnline() {
        return bWebappOnline;
    }

    public synchronized void setWebappOnline(boolean webappOnline) {
        this.bWebappOnline = webappOnline;
    }

    /**
     * Permette di registrare un valore
     * nella mappa interna di contesto,
     * disponibile da qualsiasi parte.
     *
     * @param sKey
     * @param sValue
     */
    public synchronized void setContext(String sKey, String sValue){
        this.mContext.put(sKey, sValue);
    }

    /**
     * Restituisce un valore precedentemente
     * registrato nella mappa interna di contesto,
     * disponibile da qualsiasi parte; se non trovato
     * restituisce sKey stessa.
     *
     * @param sKey
     * @return
     */
    public synchronized String getContext(String sKey){
        // A missing key returns the key itself, not null. A key explicitly stored with a null
        // value returns null.
        String sRetval = sKey;
        if (this.mContext.containsKey(sKey)){
            sRetval = this.mContext.get(sKey);
        }

        return sRetval;
    }


}
