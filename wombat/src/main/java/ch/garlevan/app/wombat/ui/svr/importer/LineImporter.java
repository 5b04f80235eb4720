/*
 * Imports one phone number per non-blank line, trimmed, and exports each record's number on its
 * own line with no attributes.
 */
package ch.garlevan.app.wombat.ui.svr.importer;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;

import java.util.ArrayList;
import java.util.List;

public class LineImporter extends Importer {
    
    
    @Override
    public List<CallRecord> importText(String text, CallList callList) {
        // Splitting on either character turns "123\r\n456" into "123", "" and "456"; the blank
        // check below drops the empty piece, so only two records result.
        String[] items = text.split("[\\r\\n]");
        List<CallRecord> cr = new ArrayList<CallRecord>();
        for (String entry : items) {
            if (entry.trim().length()>0) {
               cr.add(CallRecord.build(callList, entry.trim()));
            }
        }
        return cr;
    }


    @Override
    public String export(List<CallRecord> lcr, String header) {
        StringBuilder sb = new StringBuilder();
        
        for (CallRecord cr : lcr) {
            sb.append(cr.getNumber()).append("\n");
        }
        
        return sb.toString();
    }
}
