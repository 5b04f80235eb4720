package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.CallRecordDto;
import ch.garlevan.app.wombat.web.TpfInterfaces.TpfDatabase;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A number to dial in a list, with its input and output attributes.
 */
public class CallRecord extends TpfDatabase {
    
    private static final Logger logger = LoggerFactory.getLogger(CallRecord.class);
    
    private int numberId;
    private CallList listId;
    private String number;
    private List<CallRecordAttribute> attributes;

    public CallRecord() {
        numberId = 0;
        listId = null;
        number = "";
        attributes = new ArrayList<CallRecordAttribute>();
    }

    @Override
    public String toString() {
        return "CR:"+getNumberId()+":"+getNumber();
    }
    
    public int getNumberId() {
        return numberId;
    }

    public void setNumberId(int numberId) {
        this.numberId = numberId;
    }

    public CallList getListId() {
        return listId;
    }

    public void setListId(CallList listId) {
        this.listId = listId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<CallRecordAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<CallRecordAttribute> attributes) {
        this.attributes = attributes;
    }
        
    /**
     * Replaces or adds through CallRecordAttribute.updateAttribute rather than appending blindly.
     */
    public void addAttribute(CallRecordAttribute a) {
        CallRecordAttribute.updateAttribute(attributes, a);
    }
    
    public void addAttribute(boolean isInput, String key, String value) {
        CallRecordAttribute a = new CallRecordAttribute();
        a.setIsInput(isInput);
        a.setAttrName(key);
        a.setAttrValue(value);
        addAttribute(a);
    }
    
        
    /**
     * Only input attributes whose names do not begin with "_" are passed on.
     */
    public List<CallRecordAttribute> getAttributeListForAsterisk() {
        List<CallRecordAttribute> tmp = new ArrayList<CallRecordAttribute>();
        for (CallRecordAttribute ca: getAttributes()) {
            if (ca.getIsInput() 
                    && !ca.getAttrName().startsWith("_")) {
                tmp.add(ca);
            }
        }
        return tmp;
    }
    
    public static CallRecord build(CallList l, String n) {
        CallRecord cr = new CallRecord();
        cr.setListId(l);
        cr.setNumber(n);
        return cr;
    }
    
    public CallRecordDto asDTO() {
        CallRecordDto r = new CallRecordDto();
        
        r.setCallId(getNumberId());
        r.setNumber(getNumber());
        // Throws if the list is unset.
        r.setListId(getListId().asDTO());
        
        for (CallRecordAttribute cra: getAttributes()) {
            r.addAttribute(cra.asDto());
        }
        
        return r;
    }

    /**
     * Aggiunge il valore all'attributo se esiste, o crea direttamente l'attributo
     * @param isInput
     * @param key
     * @param value 
     */
    public void appendAttribute(boolean isInput, String key, String value) {
        // Relies on fetchAttributeValue for the previous value when none exists yet.
        String oldValue = CallRecordAttribute.fetchAttributeValue(attributes, key, isInput);
        addAttribute(isInput, key, oldValue+ value);
    }
    
    /**
     * Rimuove tutti gli attributi di uscita.
     */
    public void clearOutputAttributes() {
        CallRecordAttribute.removeAll(attributes, false);
    }

    /**
     * Restituisce una lista ordinata dei MULTINUM. L'ordine della lista è quello
     * del sort alfabetico. Il numero 0 è quello del callrecord, seguito dai
     * MULTINUM di input.
     * Se un MULTINUM fosse vuoto, sarà saltato.
     *
     * @return 
     */
    public List<String> getAllNumbers() {
        // The TreeMap sorts by name, so "MULTINUM10" comes before "MULTINUM2"; a repeated name
        // keeps the last value.
        SortedMap<String,String> numbers = new TreeMap<String,String>();
        for (CallRecordAttribute cra: attributes) {
            if (cra.getIsInput() && cra.getAttrName().startsWith("MULTINUM")
                    && cra.getAttrValue().length()>0) {
                numbers.put(cra.getAttrName(), cra.getAttrValue());
            }
        }
        
        List<String> out = new ArrayList<String>();
        out.add(number);
        out.addAll(numbers.values()); // in cima alla lista mettiamo il numero del callrecord
        
        return out;
    }
    
    /**
     * Restituisce il valore di un attributo del numero, o stringa vuota
     * se l'attributo non è mai stato definito
     * @param attrName
     * @return 
     */
    private String getAttributeValue(String attrName) {
        // The first match wins, ignoring case and whether the attribute is input or output.
        for (CallRecordAttribute cra: attributes) {
            if (cra.getAttrName().equalsIgnoreCase(attrName))
                return cra.getAttrValue().trim();
        }
        return "";
    }

    /**
     * Restituisce il contenuto dell'attributo bloccato
     */
    private String getBlacklistedUntil() {
        return getAttributeValue("BLACKLISTED_UNTIL");
    }
    
    /**
     * Restituisce true se l'attributo che revoca il blocko del numero
     * è definito e contiene qualche valore
     */
    private boolean isBlacklistingCancelled() {
        return (getAttributeValue("BLACKLISTED_CANCEL").length()>0);
    }
    
    /**
     * Restituisce true se il numero è attualmente bloccato.
     * Nel caso l'attributo BLACKLISTED_UNTIL sia vuoto, assente o non valido,
     * il numero è considerato bloccato e ritorna true.
     * @param now
     * @return true se il numero è bloccato
     */
    public boolean isCurrentlyBlacklisted(long now) {
        
        // A non-empty cancel attribute overrides any date.
        if (isBlacklistingCancelled())
            return false;
        
        String until = getBlacklistedUntil();
        // An empty or absent date means blocked with no end.
        if (until.isEmpty()) {
            return true;
        } else {
            long stamp =getBlacklistTime(until);
            // Blocked until the stamp is reached; an unparsable date yields Long.MAX_VALUE and so
            // stays blocked.
            if (stamp<now) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Effettua i vari calcoli per ottenere un timestamp da un attributo di blacklisting.
     * Il formato minimo che il parser accetta è yyyy-MM-dd
     * @param input
     * @return 
     */
    public static long getBlacklistTime(String input) {
       final String format1 = "yyyy-MM-dd";
       final String format2 = "yyyy-MM-dd.HH:mm:ss";
       
       long stamp = 0;
       
       Date d = null;
       
       // Only the lengths 19 and 10 are tried; any other length is left unparsed.
       if (input.length()==format2.length()) {
           d = U.stringToDate(input, format2);
       } else if (input.length()==format1.length()) {
           // A bare date means blocked through the end of that day, e.g. "2020-05-01" becomes
           // "2020-05-01.23:59:59".
           input += ".23:59:59";
           d = U.stringToDate(input, format2);
       }
       
       if (d==null) {    
           // Empty input is not logged but still gives Long.MAX_VALUE.
           if (input.length()>0) {
                logger.error("Blacklist attribute: '"+input+"' is an unknown format. Skipping.");
           }
           stamp = Long.MAX_VALUE;
       } else {
           stamp = d.getTime(); 
       }
       
       return stamp;
    }
    
    
    
    
}
