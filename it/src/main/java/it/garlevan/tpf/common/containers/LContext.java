package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.interfaces.TpfDataDumperInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * LContext, una mappa di (String) oggetti.
 */
public class LContext extends HashMap<String, Object> implements Serializable  {

    /**
     * Adds "obj" to the context identified by sKey
     *
     * @param sKey   nome del parametro
     * @param obj    oggetto da aggiungere (e serializzare)
     */
	public synchronized  void putS(String sKey, String obj) {
		this.put(sKey, obj);
	}	
	
	@Deprecated
	public synchronized void putS(String key, int value){
		this.put(key, Integer.toString(value));
	}

    public synchronized  void putI(String key, int value){
        this.put(key, Integer.toString(value));
    }


    /**
     * Null or missing gives "". A non-String value gives its class name instead of the value.
     */
    public synchronized String getS(String key) {
        // polymorphism based export
        Object value = get(key);
        if (value == null) {
            return "";
        }


        // The cast is what throws for non-String values; the exception path is how the class name
        // gets returned.
        try {
            return (String) value;
        } catch (ClassCastException ex) {
            // Didn't do the recipe, lets get something meaningful to troubleshoot.
            return value.getClass().getName();
        }
    }

    public synchronized int getI(String key) {
        String value = getS(key);
        return U.cint(value);
    }


    /**
     * "Quote String" SQL del valore associato alla chiave.
     *
     * @param key
     * @return     Copia quotata del suo contenuto.
     */
    public String getQS(String key) {
        return SQL.quoteString(getS(key));
    }


    /**
     * Restituisce il valore associato alla chiave,
     * reso sicuro per l'inserimento in HTML.
     */
     public String getSafeHtml(String key) {
        String value = getS(key);
        return Str.safeHtml(value);

     }

     /**
      * Only the stored value is trimmed; the argument is compared as given, ignoring case.
      */
     public boolean equalS(String key, String value){
        boolean sonoUguali = false;

        sonoUguali = getS(key).trim().equalsIgnoreCase(value);

        return sonoUguali;
     }



    public synchronized void putLt(String key, LTable obj) {
        put(key, obj);
    }


    /**
     * A missing key gives a new empty LTable that is not stored, so changes to it are lost.
     */
    public synchronized LTable getLt(String chiave) {
        LTable ar = (LTable)get(chiave);
        if (ar == null) {
            ar = new LTable();
        }
        return ar;
    }

    public synchronized void putAr(String key, ArrayList obj) {
        //Aggiungiamo l'array list al contesto che andremo a spedire
        put(key, obj);
    }

    public synchronized ArrayList getAr(String chiave) {
        ArrayList ar = (ArrayList) get(chiave);
        if (ar == null) {
            ar = new ArrayList();
        }
        return ar;
    }


    public synchronized  void putLc(String key, LChecks obj) {
        put(key, obj);
    }

    /**
     * A fresh LChecks is returned and not stored when the key is absent.
     */
    public synchronized LChecks getLc(String chiave) {
        LChecks tdc = (LChecks) get(chiave);
        if (tdc == null) {
            tdc = new LChecks();
        }
        return tdc;
    }

    /**
     * Restituisce true se per la chiave indicata state inserita una stringa,
     * false se manca (== null) oppure è vuota o solo con BLANK (' ').
     * @param sKey
     * @return
     */
    public boolean defined(String sKey){
        return (getS(sKey).trim().length() > 0);
    }


    /**
     * Rimuove tutti gli elementi del LContext per i quali
     * la chiave comincia con il prefisso indicato.
     *
     * @param sPrefix
     * @return quanti rimossi.
     */
    public synchronized int eliminaPrefisso(String sPrefix){
        int iRemoved = 0;

        // Removal goes through the iterator so the map can be changed while it is walked.
        Iterator<String> it = this.keySet().iterator();
        while (it.hasNext()) {
            String sKey =  it.next();
            if (sKey.startsWith(sPrefix)){
                it.remove();
                iRemoved++;
            }
        }

        return iRemoved;
    }

    /**
     * Restituisce un dump completo del contesto
     * @return
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();

        List<String> l = new ArrayList<String>(this.keySet());
        Collections.sort(l);

        for (String sKey : l) {
            Object o = get(sKey);

            if (o != null) {
                if (o instanceof String) {
                    sb.append(sKey + ": '" + o + "'\n");
                } else{
                    // A non-String value that is not a TpfDataDumperInterface is reported as an
                    // unknown class, not as an error.
                    try {
                        // Interface cast
                        TpfDataDumperInterface tddi = (TpfDataDumperInterface) o;

                        sb.append(sKey + " (" + o.getClass() +"):\n");
                        sb.append(tddi.dump("  ")).append("\n");

                    } catch (Exception cce) {
                        // ClassCastException or any error raised by dump()
                        sb.append(sKey + " Classe sconosciuta " + o.getClass() + "\n");
                    }

                    // The warning is added because values that are not Serializable break
                    // serialization of the whole context.
                    if (!(o instanceof Serializable)) {
                        sb.append("**** L'OGGETTO " + sKey + " NON E' SERIALIZZABILE ****\n");
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Copia il contenuto di un elemento
     * in una nuova chiave.
     *
     * @param sKey
     * @param sOldKey
     */
    public void putCopy(String sKey, String sOldKey){
        // Copies the getS form, so a non-String value is copied as its class name and a missing
        // key as "".
        this.putS(sKey, this.getS(sOldKey));
    }

}
