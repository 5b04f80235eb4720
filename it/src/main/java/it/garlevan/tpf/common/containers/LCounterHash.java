package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.common.interfaces.TpfDataDumperInterface;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Per gestire un hash di contatori dato un nome
 */
public class LCounterHash implements Serializable, TpfDataDumperInterface {
    /**
     * Maps key to LMuInteger; the counter is updated in place and not replaced.
     */
    HashMap h = null;
    
    public LCounterHash() {
        h = new HashMap();
    }
    
    public void increment(String key) {
        add(key, 1);
    }
    
    /** addiziona un qualsiasi numero */
    public void add(String key, int val) {
        if (h.containsKey(key) == true) {
            LMuInteger r = (LMuInteger)h.get(key); // Recupera il Record
            r.add(val);
        } else {
            // A missing counter starts at val, so increment on a new key gives 1.
            h.put(key, new LMuInteger(val));
        }
    }
    
    
    /** setta il valore */
    public void set(String key, int val) {
        LMuInteger r = new LMuInteger(val); // Crea il Record
        h.put(key, r); // Salva il Record
    }
    
    
    /** per recuperare il valore corrente di un contatore */
    public int getVal(String key) {
        // A missing key reads as 0, the same as a counter that really is 0.
        int val = 0; // Valore di default per il contatore non presente
        
        if (h.containsKey(key) == true) {
            LMuInteger r = (LMuInteger)h.get(key); // Recupera il Record
            val = r.intValue();
        }
        
        return val;
    }
    
    
    /** per verificare solo se una chiave e' definita (contenuta) */
    public boolean defined(String key) {
        return (h.containsKey(key) == true); 
    }
    
    
    /**
     * Per avere tutto l'hash sotto forma di LTabella, 2 colonne, Chiave e Tot.
     * @return  La tabella aggiornata.
     */
    public LTable getTable() {
        LTable lt = new LTable();
        
        // Rows follow HashMap order and are unsorted; dump sorts them afterwards.
        int iRiga = 0;
        Collection chiaviPrese = h.keySet();
        Iterator itCampi = chiaviPrese.iterator();
        while (itCampi.hasNext()) {
            String key = (String)itCampi.next();
            
            LMuInteger recFound = (LMuInteger)h.get(key);
            int val = recFound.intValue();
            
            lt.putS(iRiga, 0, key);
            lt.putI(iRiga, 1, val);
            
            iRiga++;
        }
        
        return lt;
    }
    
 
    /**
     * Per ricavare le stringhe dell'hash.
     * @param sMargine stringa di margine da stampare all'inizio di ogni riga.
     */
    public String dump(String sMargine){
        // 1 - Carica la tabella
        LTable objTabella = this.getTable();

        // 2 - Ordina la tabella sulla prima colonna (chiave).
        objTabella.sort(0, true);

        StringBuilder sb = new StringBuilder(8192);


        // 3 - Cicla sulle righe e costruisce le righe interne
        sb.append(sMargine + "--- Inizio Dump LCounterHash: \n");

        for (int iRiga = 0; iRiga < objTabella.numRows(); iRiga++) {
            sb.append(sMargine + objTabella.getS(iRiga, 0) + ": " + objTabella.getS(iRiga, 1) + "\n");

        } // fine for su tutte le righe.

        sb.append(sMargine + "--- Fine Dump LCounterHash: \n");
        // 4 - Torna il risultato.
        return sb.toString();
    }

    public Set<String> keySet(){
        return this.h.keySet();
    }
}
