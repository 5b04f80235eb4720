package ch.garlevan.app.wombat.ui.svr.importer;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FreeAttributeImporter extends Importer {
    
    public static final String NUM_PREFIX = "NUM";
    
    @Override
    public List<CallRecord> importText(String data, CallList callList) {
        // Splitting on either CR or LF turns CRLF into an empty line, which is then skipped.
        String[] items = data.split("[\\r\\n]");
        List<CallRecord> cr = new ArrayList<CallRecord>();
        for (String entry : items) {
            if (entry.trim().length()>0) {
                CallRecord cl = parseLine(entry, callList);
                if (cl!=null) {
                    cr.add(cl);
                }
            }
        }
        return cr;
    }

    private CallRecord parseLine(String entry, CallList callList) {
        Map<String, String> items = splitColonTokens(entry);
        
        // Lines with no number are dropped without notice.
        if (! items.containsKey(NUM_PREFIX)) {
            return null;
        }
        
        // First we extract the number...
        CallRecord cr = CallRecord.build(callList, items.remove(NUM_PREFIX));
        
        // Then everything else becomes single attributes
        Set<Map.Entry<String,String>> s = items.entrySet(); 
        for (Map.Entry<String,String> ee : s) {
            cr.addAttribute(true, ee.getKey(), ee.getValue());
        }
        
        return cr;
    }
    
    
    /**
     * Expects a string in the format 
     * ABC: abcde, XYZ: zyx, NUM: 5550100
     * And returns a Map with all the tokens split out.
     * 
     * Note that in case the first item of the string is raw and unformatted,
     * then a NUM: prefix is assumed.
     */
    public static Map<String, String> splitColonTokens(String str) {
        String[] items = str.split(",");
        Map<String, String> tok = new HashMap<String, String>();
        
        int n=0;
        for (String entry : items) {
            entry = entry.trim();
            RowElem elem = RowElem.build(entry);
            if (elem.isElem) {
                // With a duplicate key the later value wins; keys are upper-cased and values keep
                // any space after the colon.
                tok.put(elem.key, elem.val);
            } else {
                // If the first item is a block of numbers, not formatted, then we assume it is the number
                if (n==0) {
                    tok.put(NUM_PREFIX, entry);
                }
            }
            n++;
        }
        return tok;
    }
    
    
    
    
    public static class RowElem {

        public String key = "";
        public String val = "";

        public boolean isElem = false;
        
        public boolean parse(String in) {
            in = in.trim();
            int index = in.indexOf(':');
            // index>0 requires a key before the colon, so ":x" or text without a colon is not an
            // element.
            if (index>0) {
                this.key = in.substring(0, index).toUpperCase();
                this.val = in.substring(index+1);
                isElem = true;
                
            }
            return isElem;
        }
        
        public static RowElem build(String in) {
            RowElem item = new RowElem();
            item.parse(in);
            return item;
        }
    }

    @Override
    public String export(List<CallRecord> lcr, String header) {
        StringBuilder sb = new StringBuilder();
        
        for (CallRecord cr : lcr) {
            sb.append(cr.getNumber());
            
            for (CallRecordAttribute cra : cr.getAttributes()) {
                // Commas or colons inside values are not escaped, so such values won't read back
                // the same way.
                sb.append(",").append(cra.getAttrName()).append(":").append(cra.getAttrValue());
            }
            
            sb.append("\n");
        }
        
        return sb.toString();
    }
    
    
}
