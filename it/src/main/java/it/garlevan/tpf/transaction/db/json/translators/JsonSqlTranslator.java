package it.garlevan.tpf.transaction.db.json.translators;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.JsonRenderException;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

/**
 * Translates by running a one-row, one-column SELECT, with the input substituted for every "#VAL#"
 * after being quoted by SQL.qq.
 */
public class JsonSqlTranslator extends AnyJsonTranslator {

  private String sqlToEncode = "", sqlToDecode = "";
  private boolean zeroToEmptyString = true;

  /**
   * Creates a JsonSqlTranslator. The two Sql Statements should
   * decode or encode the given string, pretty much like lookup data with LDecoder
   * The string to encode or decode will be replaced (Java-Like search and replace) on "#VAL#"
   * <p>
   * So you can create a JsonSqlTranslator like this:
   * <p>
   * new JsonSqlTranslator("SELECT codice FROM table WHERE id_code = #VAL#",
   * "SELECT id_code FROM table WHERE codice = #VAL#", true);
   *
   * @param sqlToDecode
   * @param sqlToEncode
   * @param zeroToEmptyString
   */
  public JsonSqlTranslator(String sqlToDecode, String sqlToEncode, boolean zeroToEmptyString) {
    this.sqlToDecode = sqlToDecode;
    this.sqlToEncode = sqlToEncode;
    this.zeroToEmptyString = zeroToEmptyString;
  } // constructor

  public String sqlEncode() {
    return sqlToEncode;
  }

  public String sqlDecode() {
    return sqlToDecode;
  }

  @Override
  public String decode(String sInput) throws TechException, UserException, OptiLockException, JsonRenderException {
    // When the input reads as integer zero, decode gives "" with no query, so the pair keeps 0 and
    // "" mapped onto each other.
    if (U.cint(sInput) == 0 && zeroToEmptyString)
      return "";

    String sSql = replaceVal(sqlDecode(), sInput);
    LTable readTable = SQL.selectLt(my_conn, sSql);
    // Zero rows and several rows are both errors; only an exact match is returned.
    if (readTable.numRows() != 1)
      throw new JsonRenderException(500, "Cannot decode '" + sInput + "' - got " + readTable.numRows() + " results when decoding");
    return readTable.getS(0, 0);
  } // decode

  @Override
  public String encode(String sInput) throws TechException, UserException, OptiLockException, JsonRenderException {
    // Mirrors decode: an empty string becomes "0" without touching the database.
    if (sInput.length() == 0 && zeroToEmptyString)
      return "0";

    String sSql = replaceVal(sqlEncode(), sInput);
    LTable readTable = SQL.selectLt(my_conn, sSql);
    if (readTable.numRows() != 1)
      throw new JsonRenderException(500, "Cannot encode '" + sInput + "' - got " + readTable.numRows() + " results when encoding");
    return readTable.getS(0, 0);
  } // encode

  private String replaceVal(String sql, String val) {
    // Only the value gets quoted. The SQL text, and table or column names passed to buildSimple,
    // go in verbatim.
    return sql.replace("#VAL#", SQL.qq(val));
  }

  /**
   * For example, ("t", "id", "code", true) decodes with SELECT code FROM t WHERE id = #VAL# and
   * encodes with the reverse SELECT.
   */
  public static JsonSqlTranslator buildSimple(String table, String keyColumn, String fetchColumn, boolean zeroToEmptyString) {
    String decode = "SELECT " + fetchColumn + " FROM " + table + " WHERE " + keyColumn + " = #VAL#";
    String encode = "SELECT " + keyColumn + " FROM " + table + " WHERE " + fetchColumn + " = #VAL#";
    return new JsonSqlTranslator(decode, encode, zeroToEmptyString);
  }
}
