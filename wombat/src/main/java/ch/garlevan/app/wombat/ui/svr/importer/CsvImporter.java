/*
 * Converts call records to and from CSV text using CsvParser. export lays the records out in a
 * table, with the number in the NUM column and one column per attribute name, then writes a header
 * line and one line per record. importText reads the first row as column labels and each later row
 * as one record, with the number taken from column 0.
 */
package ch.garlevan.app.wombat.ui.svr.importer;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;
import ch.garlevan.app.wombat.ui.shared.BO.CsvParser;

import it.garlevan.tpf.common.containers.LTitledTable;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class CsvImporter extends Importer {

    public static final String NUMBER_LABEL = "NUM";
    
    @Override
    public String export(List<CallRecord> lcr, String header) {
        LTitledTable exportTbl = new LTitledTable();
        
        SortedSet<String> headers = new TreeSet<String>();
        
        for (CallRecord cr : lcr) {
            // Each record starts a new row whose index is the current row count, so row i holds
            // the i-th record.
            int currRow = exportTbl.numRows();
            
            exportTbl.putS(currRow, NUMBER_LABEL, cr.getNumber());
            
            for (CallRecordAttribute cra : cr.getAttributes()) {
                // Input attribute "City" keeps its name, but output attribute "Result" becomes
                // "Result_", so same-named input and output attributes land in separate columns.
                String attrName = cra.getAttrName() + (cra.getIsInput() ? "" : "_"); // we tack an _ for the Output attributes
                String attrVal = cra.getAttrValue();
                
                // The TreeSet removes duplicate names across records and keeps the columns in
                // alphabetical order.
                headers.add(attrName);
                
                exportTbl.putS(currRow, attrName, attrVal);
            }
        }
        
        List<String> outputHeaders = new ArrayList<String>(headers.size() + 2);
        
        // NUM always comes first, ahead of the sorted attribute columns, which matches the column
        // 0 that importText reads as the number.
        outputHeaders.add(NUMBER_LABEL);
        outputHeaders.addAll(headers);
        
        
        StringBuilder sb = new StringBuilder();
        
        CsvParser csvParser = new CsvParser();
        
        sb.append(csvParser.encodeCsvLine(outputHeaders));
        for (int i=0; i<exportTbl.numRows(); i++) {
            List<String> values = new ArrayList<String>(outputHeaders.size());
            for (String o : outputHeaders) {
                String val = exportTbl.getS(i, o);
                values.add(val);
            }
            sb.append(csvParser.encodeCsvLine(values));
        }
        
        return sb.toString();
    }

    @Override
    public List<CallRecord> importText(String text, CallList callList) {
        CsvParser csvParser = new CsvParser();
        csvParser.parse(text);
        
        List<CallRecord> lcr = new ArrayList<CallRecord>(csvParser.getMaxRow() + 1);
        
        // First row contains header labels
        for (int row=1; row<csvParser.getMaxRow(); row++) {
            // Column 0 of each data row is the phone number; each other column's label comes from
            // the same column in row 0.
            CallRecord cr = CallRecord.build(callList, csvParser.getElement(row, 0));
            // then we put all the single attributes
            for (int col=1; col<csvParser.getMaxCols(); col++) {
                String header = csvParser.getElement(0, col);
                String attrVal= csvParser.getElement(row, col);
                // we add only non-empty values
                if (!attrVal.trim().isEmpty()) {
                    cr.addAttribute(true, header, attrVal);
                }
            }
            
            
            lcr.add(cr);
        }
        
        
        return lcr;
    }
    
}
