/*
 * Defines the pair of operations every bulk upload format provides: turning text into call records
 * for a call list, and turning records back into text. The factory maps each BulkUploadMode to its
 * implementation.
 */
package ch.garlevan.app.wombat.ui.svr.importer;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.ui.shared.msg.CallRecordBulkUploadMsg;

import java.util.List;

public abstract class Importer {

    abstract public List<CallRecord> importText(String text, CallList callList);

    abstract public String export(List<CallRecord> lcr, String header);


    public static Importer factory(CallRecordBulkUploadMsg.BulkUploadMode mode) {
        Importer b = null;
        
        // A mode not listed here returns null, and a null mode throws NullPointerException at the
        // switch.
        switch (mode) {
            case ONE_PER_LINE:
                b = new LineImporter();
                break;
            case FREE_ATTRIBUTES:
                b = new FreeAttributeImporter();
                break;
            case CSV:
                b = new CsvImporter();
                break;
        }
        
        return b;
    }
}
