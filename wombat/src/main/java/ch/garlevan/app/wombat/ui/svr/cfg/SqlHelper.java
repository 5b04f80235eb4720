/*
 * Builds INSERT or UPDATE statements as strings through chained setters, from a table name, one
 * key field and an ordered list of other fields. Plain values pass through SQL.quoteString and are
 * wrapped in single quotes; function values are inserted verbatim; names are wrapped in backticks.
 * getCorrectQuery picks INSERT when U.cint of the key value is 0 and UPDATE otherwise, so a key
 * must be added before calling it or getUpdate.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.List;

/**
 * Util used to create SQL strings to be executed by the DAO
 *
 */
public class SqlHelper {

    /**
     * Non-key fields in the order they were added. That order sets the column order in both INSERT
     * and UPDATE.
     */
    List<Field> lF = new ArrayList();
    /**
     * Only one key is kept, and a later addKey replaces the earlier one.
     */
    Field key = null;
    String table = "";

    public SqlHelper setTable(String tname) {
        table = tname;
        return this;
    }

    public SqlHelper addKey(String n, String v) {
        Field f = new Field();
        f.name = n;
        f.value = v;
        f.isKey = true;
        f.isFunction = false;
        addKey(f);
        return this;
    }

    public SqlHelper addKey(String n, int v) {
        return addKey(n, Integer.toString(v));
    }

    public SqlHelper addField(String n, String v) {
        Field f = new Field();
        f.name = n;
        f.value = v;
        f.isKey = false;
        f.isFunction = false;
        // Goes through the private addKey, which routes on isKey, so this field ends up in lF.
        addKey(f);
        return this;
    }

    public SqlHelper addField(String n, int v) {
        return addField(n, Integer.toString(v));
    }

    public SqlHelper addFunc(String n, String v) {
        Field f = new Field();
        f.name = n;
        f.value = v;
        f.isKey = false;
        // isFunction makes getQuotedValue emit the value as written, with no quotes added, for
        // expressions such as NOW().
        f.isFunction = true;
        addKey(f);
        return this;
    }

    /**
     * Routes on isKey: a key replaces the single key slot, and anything else is appended to lF,
     * even if a field with the same name is already there.
     */
    private void addKey(Field f) {
        if (f.isKey) {
            key = f;
        } else {
            lF.add(f);
        }
    }

    /**
     * The key is left out of the column list. With a plain field a and a function field b valued
     * NOW(), the columns are `a`, `b` and the values are a's quoted value followed by NOW()
     * unquoted.
     */
    public String getInsert() {
        int i = 0;
        StringBuilder q = new StringBuilder();
        q.append("INSERT INTO ").append(table).append(" ( ");
        for (Field f : lF) {
            q.append((i++ > 0) ? ", " : "").append(f.getQuotedName());
        }
        q.append(" ) VALUES ( ");
        i = 0;
        for (Field f : lF) {
            q.append((i++ > 0) ? ", " : "");
            q.append(f.getQuotedValue());
        }
        q.append(") ");
        return q.toString();
    }

    public String getUpdate() {
        StringBuilder q = new StringBuilder();
        q.append("UPDATE ").append(table).append(" SET ");
        int i = 0;
        for (Field f : lF) {
            q.append((i++ > 0) ? ", " : "");
            q.append(f.getQuotedName()).append(" = ").append(f.getQuotedValue());
        }
        q.append(" WHERE ");
        // Uses the key directly, so a missing key throws NullPointerException here.
        q.append(key.getQuotedName()).append(" = ").append(key.getQuotedValue());
        return q.toString();
    }

    public String getCorrectQuery() {
        // Whenever U.cint of the key value is 0, the row is treated as new and an INSERT is built;
        // any other result gives an UPDATE keyed on that value.
        if (U.cint(key.value) == 0) {
            return getInsert();
        } else {
            return getUpdate();
        }
    }

    public static class Field {

        public String name = "";
        public String value = "";
        public boolean isKey = false;
        public boolean isFunction = false;

        public String getQuotedValue() {
            // A null value is replaced inside the field itself, so later calls also see the empty
            // string.
            if (value == null) {
                value = "";
            }
            if (isFunction) {
                return value;
            } else {
                return " '" + SQL.quoteString(value) + "' ";
            }
        }

        public String getQuotedName() {
            return " `" + name + "` ";
        }

    }
}
