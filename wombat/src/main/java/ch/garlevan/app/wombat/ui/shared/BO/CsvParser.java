package ch.garlevan.app.wombat.ui.shared.BO;

import java.util.ArrayList;
import java.util.List;

/**
 * This class enables interactions with CSV
 *
 */
public class CsvParser {

  private char comma = ',';
  private char dblQuotes = '"';
  
  List<List<String>> data = new ArrayList<List<String>>();
  private int maxCols = 0;

  public final static String CRLF = "\r\n";

  /**
   * If the separator is not exactly one char, throw an exception
   *
   * @param aComma
   */
  public void setComma(String aComma) {
    comma = asChar(aComma);
  }

  public void setDblQuotes(String aDq) {
    dblQuotes = asChar(aDq);
  }

  private char asChar(String aC) {
    if (aC.length() != 1) {
      throw new IllegalArgumentException("Separator '" + aC + "' must be a single character");
    }
    return aC.charAt(0);
  }

  /**
   * Parses the given text and stores the result. It can be then retrieved by
   * getElement / getMaxCols /getMaxRow.
   *
   * Example:
   *
   * CsvParser cP = new CsvParser() .. set separators...
   *
   * cP.parse(textToParse);
   *
   * row.something: for (int i=0; i < cP.getMaxRow(); i++) {
   *
   * for (int k=0; k < cP.getMaxCols(); k++) { if (cP.getElement(i, k).equals(
   * "something")); continue row.something; } }
   *
   * @param text
   */
  public void parse(String text) {
    // The character class splits on any run of CR and LF, so blank lines vanish and a quoted cell
    // containing a line break is cut in two.
    String[] rows = text.split("[" + CRLF + "]+");
    List<String> cols;
    for (String row : rows) {
      cols = getRow(row);
      if (cols.size() > 0) {
        // The column count comes from the first non-empty row only; later rows may be shorter or
        // longer and getElement pads short ones with "".
        if (data.isEmpty()) {
          maxCols = cols.size();
        }
        data.add(cols);
      }
    }
  }

  protected List<String> getRow(String row) {
    List<String> res = new ArrayList<String>();
    // Tokens are consumed from this field, so getRow is not reentrant and each reader must shorten
    // it or the loop never ends.
    workingRow = row;
    while (workingRow.length() > 0) {
      if (startsWithQuotes(workingRow)) {
        res.add(readQuotedToken());
      } else {
        res.add(readSimpleToken());
      }
    }
    return res;
  }
  private String workingRow = "";

  private String readQuotedToken() {
    assert startsWithQuotes(workingRow);

    StringBuilder sb = new StringBuilder();
    for (int i = 1; i < workingRow.length(); i++) {
      // A doubled quote inside a quoted cell is one literal quote, so "a""b" reads as a"b.
      if (hasTwoQuotesAt(workingRow, i)) {
        sb.append(dblQuotes);
        i++;
        continue;
      } else if (hasQuoteFinishAt(workingRow, i)) {
        //se avanza una, possiamo avere quoted cells inside, e quindi converrà
        //avanzare di due. Dipende se dopo le virgolette c'è o meno una virgola.
        if (i + 2 < workingRow.length()) {
          // Skips the closing quote and the separator after it; if they are the last two
          // characters the row is done.
          workingRow = workingRow.substring(i + 2);
        } else {
          workingRow = "";
        }
        return sb.toString();

      } else {
        sb.append(workingRow.charAt(i));
      }
    }
    // A quoted cell with no closing quote followed by a separator takes the rest of the row,
    // including its closing quote at line end.
    workingRow = "";
    return sb.toString();
  }

  private String readSimpleToken() {
    String cell = "";
    int nextComma = workingRow.indexOf(comma);
    int len;
    // A leading separator yields an empty cell; a trailing separator yields no extra empty cell
    // because the loop stops on the empty row.
    if (nextComma == 0) { // trovata una virgola in prima posizione.
      workingRow = workingRow.substring(1);
      return "";              // troviamo quindi una cella vuota.
    } else if (nextComma > 0) {
      len = nextComma;
      cell = workingRow.substring(0, len);
      workingRow = workingRow.substring(len + 1);
      return cell;
    } else {
      cell = workingRow;
      workingRow = "";
      return cell;
    }
  }

  private boolean startsWithQuotes(String s) {
    return hasQuotesAt(s, 0);
  }

  private boolean hasQuotesAt(String s, int pos) {
    return isThingAt(s, dblQuotes, pos);
  }

  private boolean hasTwoQuotesAt(String s, int pos) {
    return hasQuotesAt(s, pos) && hasQuotesAt(s, pos + 1);
  }

  private boolean hasQuoteFinishAt(String s, int pos) {
    return hasQuotesAt(s, pos) && hasCommaAt(s, pos + 1);
  }

  private boolean hasCommaAt(String s, int pos) {
    return isThingAt(s, comma, pos);
  }

  private boolean isThingAt(String s, char thing, int pos) {
    // Past the end of the string this reports a separator, so a quote as the last character counts
    // as the closing quote.
    char present = comma;
    if (pos < s.length()) {
      present = s.charAt(pos);
    }
    return (present == thing);
  }

  public int getMaxCols() {
    return maxCols;
  }

  public int getMaxRow() {
    return data.size();
  }

  /**
   * Out-of-range rows or columns return "" instead of throwing; negative indexes still throw.
   */
  public String getElement(int row, int col) {
    String res = "";
    if (row < getMaxRow()) {
      List<String> r = data.get(row);
      if (col < r.size()) {
        res = r.get(col);
      }
    }
    return res;
  }

  protected String asDebugVersion() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < getMaxRow(); i++) {
      if (i > 0) {
        sb.append("|");
      }
      for (int k = 0; k < getMaxCols(); k++) {
        if (k > 0) {
          sb.append(",");
        }
        sb.append(getElement(i, k));
      }
    }
    return sb.toString();
  }

  /**
   * 
   * Returns the matrix in the format
   * 
   * ROWID,col1:value1,col2:value2,col3:value3,....,colN:valueN
   * 
   * value may be empty (alerady trimmed by col:)
   * 
   * @param rowSeparator
   * @return 
   */
  public String asUploadableValues(String rowSeparator) {

    // One very large chunk size keeps all rows in a single chunk under normal input sizes.
    List<String> values = asChunkedUploadableValues( rowSeparator, 999999);
    if (values.isEmpty()) return "";
    return values.get(0);
    
  }
  
  public String asUploadableValues() {
    return asUploadableValues(CRLF);
  }
  
  public List<String> asChunkedUploadableValues(String rowSeparator, int rowsPerChunk) {
    List<String> chunks = new ArrayList<String>();
    
    StringBuilder sb = new StringBuilder();
    // Row 0 is the header and supplies column names; column 0 of each data row is the ID. E.g.
    // header "id,a,b" and row "7,x," give "7,a:x,b:".
    for (int i = 1; i < getMaxRow(); i++) {
      sb.append(getElement(i, 0));  // Append the ID
      for (int k = 1; k < getMaxCols(); k++) {
        sb.append(",").append(getElement(0, k)).append(":").append(getElement(i, k));
      }
      sb.append(rowSeparator);
      
      // Row indexes start at 1, so with rowsPerChunk 2 the first chunk holds rows 1-2; a
      // rowsPerChunk of 0 throws ArithmeticException.
      if (i % rowsPerChunk == 0) {
        chunks.add(sb.toString());
        sb = new StringBuilder();
      }
    }
    if (sb.length() > 0) {
      chunks.add(sb.toString());
    }
    return chunks;
  }
  
  public List<String> asChunkedUploadableValues(int rowsPerChunk) {
    return asChunkedUploadableValues(CRLF, rowsPerChunk);
  }
  
  
  /**
   * An input value is quoted only when contains a comma or a quote.
   * If quoted, "" is applied if a quote char is found inside.
   * @param val
   * @return 
   */
  public String encodeCsvCell(String val) {
    // Line breaks are not checked, so a value with CR or LF is written unquoted.
    if ((val.indexOf(comma) == -1) && (val.indexOf( dblQuotes) == -1) )  return val;
    StringBuilder sb = new StringBuilder();
    appendQuotedCsvCell(sb, val);
    return sb.toString();
  }

  /**
   * Appends a quoted CSV cell to a string buffer.
   * @param sb a StringBuilder where to append the cell
   * @param elem the element to encode
   */
  public void appendQuotedCsvCell(StringBuilder sb, String elem) {
    sb.append(dblQuotes);
    for (char c : elem.toCharArray()) {
      if (c == dblQuotes) {
        sb.append(dblQuotes).append(dblQuotes);
      }  else {
        sb.append(c);
      }
    }
    sb.append(dblQuotes);
  } 
  
  public void appendQuotedCsvCellAndComma(StringBuilder sb, String elem) {
    appendQuotedCsvCell(sb, elem);
    sb.append(comma);
  }
  
  public void appendQuotedIntCellAndComma(StringBuilder sb, int value) {
    sb.append(Integer.toString(value));
    sb.append(comma);
  }

  public String encodeCsvLine(List<String> values) {
    if (values.isEmpty()) return "";
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (String v : values) {
      if (i > 0) sb.append(comma);
      sb.append(encodeCsvCell(v));
      i++;
    }
    // Lines end with a bare LF even though CRLF is the default elsewhere.
    sb.append("\n");
    return sb.toString();
  }

  
  public void swapColumns(int col1, int col2) {
    for (List<String> row : data) {
      String c1 = row.get(col1);
      String c2 = row.get(col2);
      // Remove-then-insert at the same index keeps the other columns in place; each index must
      // exist in every row.
      row.remove(col1);
      row.add(col1, c2);
      row.remove(col2);
      row.add(col2, c1);
    }
  }
  
  
  public void removeColumn( int colToRemove ) {
    for ( List<String> row : data ) {
      row.remove(colToRemove);
    }
    // Assumes every row had the removed column; maxCols drops by one regardless.
    maxCols--;
  }
  
  
  public void renameColumn( String oldName, String newName  ) {
    List<String> firstRow = data.get(0);
    int pos = 0;
    // Only the header row is searched, and the search stops at the first null cell; an absent name
    // changes nothing.
    while ( pos < firstRow.size() && firstRow.get(pos) != null ) {
      if (firstRow.get(pos).equals(oldName)) {
        firstRow.remove(pos);
        firstRow.add(pos, newName);
        break;
      }
      pos++;
    }
  }
}
