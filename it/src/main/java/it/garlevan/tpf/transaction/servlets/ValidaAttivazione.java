/*
 * Decodes an activation code, checks it and keeps the licence data it carries: version, user,
 * optional keys and application, and expiry date. setActivationCode must succeed before the
 * getters and estServletScaduta return meaningful values, because the expiry date starts null and
 * the strings start empty.
 */
package it.garlevan.tpf.transaction.servlets;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.presentation.validation.Validatore;

import java.util.ArrayList;
import java.util.Date;

/**
 * Gestisce i dati del codice di attivazione.
 */
public class ValidaAttivazione {

    private String stUtente = "";
    private String stApplicazione = "";
    private String stVersione = "";
    private String stChiaviAttivazione = "";
    /**
     * Expiry instant; it stays null until a field 3 token is read.
     */
    private Date dtScadenza = null;
    
    public ValidaAttivazione() {
    }

    public String setActivationCode(String stLicenza) throws TechException {
        
        // The decoded string is a list of tokens separated by |, each made of one check character
        // followed by its data.
        String stDeHex = Validatore.leggiStringaHex(stLicenza);
        ArrayList arL = U.split(stDeHex, "|");

        for (int i = 0; i < arL.size(); i++) {
            String stTokenCifrato = (String)arL.get(i);
            String stCifra = stTokenCifrato.substring(0, 1);
            String stDato = stTokenCifrato.substring(1);
            // The check character must equal the one Validatore.computaPseudoCIN derives from the
            // data, or the whole code is rejected.
            String stCifraAtt = Validatore.computaPseudoCIN(stDato);
            
            if ( ! stCifra.equalsIgnoreCase(stCifraAtt) ) {
                throw new TechException("Wrong format for activation key.");
            }
            
            // The first data character names the field: 1 is the version, 2 the user block, 3 the
            // expiry. Other field ids are ignored.
            String stFld = stDato.substring(0, 1);
            String stVal = stDato.substring(1);
            
            if ( stFld.equalsIgnoreCase("1") ) {
                stVersione = stVal;
            } else if ( stFld.equalsIgnoreCase("2") ) {
                stUtente = "";
                stApplicazione = "";
                stChiaviAttivazione = "";
                
                if ( stVal.indexOf('#') > -1 ) {
                    // For data 2u1#k#a the value splits into user u1, keys k and application a;
                    // with fewer parts the missing ones stay empty because the index error is
                    // swallowed.
                    ArrayList arUnp = U.split(stVal, "#");
                    
                    try {
                        stUtente = (String)arUnp.get(0);
                        stChiaviAttivazione = (String)arUnp.get(1);
                        stApplicazione = (String)arUnp.get(2);
                    }
                    catch (IndexOutOfBoundsException ioobe) {
                    }
                }
                else {
                    stUtente = stVal;
                }
                
            } else if ( stFld.equalsIgnoreCase("3") ) {
                // The value is read as epoch milliseconds.
                long lng = U.clng(stVal);
                dtScadenza = new Date(lng);
            }

        }

        // These checks run after every token, so token order does not matter, and a repeated field
        // keeps its last value; only version 1 passes.
        if ( ! stVersione.equalsIgnoreCase("1") ) {
            throw new TechException("The activation key version is wrong");
        }
        
        if ( stUtente.length() == 0 ) {
            throw new TechException("The activation code does not contain a valid user");
        }
        
        if ( dtScadenza == null ) {
            throw new TechException("The activation code does not contain a valid date");
        }
        
        return " *** EXAMPLECO TPF licence: to '" + stUtente + "' up to '" + dtScadenza.toString() +"'";
    }

    public boolean estServletScaduta() {
        Date dtAdesso = new java.util.Date();
        // Counts as expired when the expiry is at or before now, not only when it is strictly
        // before.
        if ( ! dtScadenza.after(dtAdesso) ) {
            return true;
        }
        else {
            return false;
        }
    }

    public String getUtente() {
        return stUtente;
    }
    
    public String getDataScadenza() {
        // Formats the expiry as yyyy-MM-dd through U.gtData.
        return U.gtData("yyyy-MM-dd", dtScadenza);
    }
    
    public String getChiaviAttivazione() {
        return stChiaviAttivazione;
    }

    public String getApplicazione() {
        return stApplicazione;
    }
}
