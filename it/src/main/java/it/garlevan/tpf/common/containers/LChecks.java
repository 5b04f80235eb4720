package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.common.interfaces.TpfDataDumperInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Classe helper per marcare (check) e smarcare (uncheck)
 * elementi di un insieme.
 *
 * In pratica, implementa una Map con una sola
 * chiave per ogni possibile stringa da controllare.
 *
 * Per ogni utilizzo:
 *
 * LChecks drop = new LChecks();
 * drop.check(x);
 * ....
 * drop.check(y);
 * ...
 * drop.uncheck(q);
 *
 *
 * ..e alla fine:
 *
 * if (drop.isChecked(w)) ...
 *
 */
public class LChecks extends HashMap implements Serializable, TpfDataDumperInterface {

    public LChecks() {
        super();
    }
    
    /**
     * Per marcare quello della stringa specificata
     * 
     * @param s stringa da evidenziare
     */
    public void check(String s) {
        doCheck(s, "X");
    }

    /**
     * Per togliere il segno al descrittore passato
     * 
     * @param s stringa da mettere nello stato Unchecked
     */
    public void uncheck(String s) {
        doCheck(s, "");
    }

    /**
     * Any non-empty marker counts as checked in isChecked.
     */
    public void doCheck(String s, String checked) {
        put(s, checked);
    }

    /**
     * Per verificare se la stringa e' stata marcata come checked.
     * 
     * @param s L'elemento su cui effettuare il test.
     * 
     * @return              true vero se marcato, false se no. 
     */
    public boolean isChecked(String s) {
        // Values put by anything other than doCheck can make this cast fail.
        String x = (String)get(s);
        if (x == null)
            return false;

        return x.length() > 0;
    }


    /**
     * Per elencare i checked.
     * @param sMargine  stringa di margine da stampare all'inizio di ogni riga.
     * @return stringa multilinea con l'elenco.
     */
    public String dump(String sMargine){
        StringBuilder sb = new StringBuilder();

        Vector v = new Vector(keySet());
        // Sorting the keys makes the output order stable; all keys must be mutually comparable
        // Strings.
        Collections.sort(v);

        Enumeration e = v.elements();
        while (e.hasMoreElements()) {

            String sKey = (String)e.nextElement();
            sb.append(sMargine + sKey + ": " +  isChecked(sKey) + "\n");
        }


        return sb.toString();
    }

    /**
     * Restituisce un array list dei soli elementi selezionati.
     * @return
     */
    public ArrayList getCheckedElements() {
        ArrayList ar = new ArrayList();

        Vector v = new Vector(keySet());
        Collections.sort(v);

        Enumeration e = v.elements();
        while (e.hasMoreElements()) {

            String sKey = (String)e.nextElement();
            if (isChecked(sKey)){
                ar.add(sKey);
            }
        }

        return ar;
    }


}
