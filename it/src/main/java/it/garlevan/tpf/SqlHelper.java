/*
 * Builds the text of one INSERT or UPDATE for a single table from values collected through chained
 * calls, and can run it. The key field goes into key and all other fields into lF. Each field is
 * marked for insert, update or both, so one builder can serve both statements. getCorrectQuery and
 * the commit methods choose the statement from the key value: 0 means insert, and anything else
 * means an update of that row.
 */
package it.garlevan.tpf;

import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Scrivo un Insert/Update solo partendo da ID=0 oppure ID > 0!!
 *
 */
public class SqlHelper {
	/**
	 * Non-key fields in the order they were added. Both statements emit them in this order, and a
	 * name added twice appears twice.
	 */
	List<Field> lF = new ArrayList<>();
	/**
	 * The only key column. getUpdate, getCorrectQuery and both commit methods read it directly, so
	 * a key must be added before calling them.
	 */
	Field key = null;
	String table = "";

	public SqlHelper setTable(String table) {
		this.table = table;
		return this;
	}

	/**
	 * CHe valore ha il chiave
	 *
	 * @param name
	 * @param value
	 */
	public SqlHelper addKey(String name, String value) {
		Field fld = new Field();
		fld.name = name;
		fld.value = value;
		fld.isKey = true;
		fld.isFunction = false;
		addKey(fld);
		return this;
	}

	public SqlHelper addKey(String name, int i) {
		addKey(name, "" + i);
		return this;
	}

	/**
	 * Aggiunge un valore
	 *
	 * @param name
	 * @param value
	 */
	public SqlHelper addField(String name, String value) {
		Field fld = new Field();
		fld.name = name;
		fld.value = value;
		fld.isKey = false;
		fld.isFunction = false;
		fld.forInsert = true;
		fld.forUpdate = true;
		addKey(fld);
		return this;
	}

	public SqlHelper addField(String name, int value) {
		addField(name, "" + value);
		return this;
	}

	public SqlHelper addDate(String name, Date dt) {
		addField(name, U.gtData("yyyy-MM-dd", dt));
		return this;
	}

	public SqlHelper addDateTime(String name, Date dt) {
		addField(name, U.gtData("yyyy-MM-dd HH:mm:ss", dt));
		return this;
	}

	/**
	 * Aggiunge un valore
	 *
	 * @param name
	 * @param func
	 */
	private SqlHelper addFunc_(String name, String func, boolean forInsert, boolean forUpdate) {
		Field fld = new Field();
		fld.name = name;
		fld.value = func;
		fld.isKey = false;
		fld.isFunction = true;
		fld.forInsert = forInsert;
		fld.forUpdate = forUpdate;
		addKey(fld);
		return this;
	}

	public SqlHelper addFunc(String name, String func) {
		addFunc_(name, func, true, true);
		return this;
	}

	public SqlHelper addFuncOnInsert(String name, String func) {
		addFunc_(name, func, true, false);
		return this;
	}

	public SqlHelper addFuncOnUpdate(String name, String func) {
		addFunc_(name, func, false, true);
		return this;
	}

	/**
	 * Routes by isKey. A second key replaces the first one instead of joining lF.
	 */
	private void addKey(Field f) {
		if (f.isKey) {
			key = f;
		} else {
			lF.add(f);
		}
	}

	/**
	 * Every column is added as a function, so its value is written without quoting; that is why
	 * the user id is quoted here with SQL.qq. sys_optilock is registered twice, once for insert
	 * only and once for update only, so each statement sets it exactly once.
	 */
	public SqlHelper withSysFields(LUser luser) { // OPTILOCK, METTO CMQ SU INS + UPD
		addFuncOnInsert("sys_dt_creazione", "NOW()")
				.addFuncOnInsert("sys_user_creazione", SQL.qq(U.cint(luser.getUserId())))
				.addFuncOnInsert("sys_optilock", Integer.toString(U.randomInt(1, 999999999))) // ToDo: Da rivedere l'optilock su inserimento
				.addFuncOnUpdate("sys_dt_modifica", "NOW()")
				.addFuncOnUpdate("sys_user_modifica", SQL.qq(U.cint(luser.getUserId())))
				.addFuncOnUpdate("sys_optilock", Integer.toString(U.randomInt(1, 999999999)));
		return this;
	}


	/**
	 * With forUpdate true it keeps the fields flagged forUpdate, and otherwise those flagged
	 * forInsert. For example, after addField("a","1") and addFuncOnUpdate("m","NOW()"), the insert
	 * gets only a while the update gets a and m.
	 */
	private List<Field> fieldsForUpdate(boolean forUpdate) {
		List<Field> r = new ArrayList<>();
		for (Field f : lF) { // solo i campi idonei
			if (forUpdate && f.forUpdate) {
				r.add(f);
			} else if (!forUpdate && f.forInsert) {
				r.add(f);
			}
		}
		return r;
	}

	public String getInsert() {
		List<Field> l = fieldsForUpdate(false);
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(table).append(" ( ");
		for (int i = 0; i < l.size(); i++) { // campi nomi
			Field f = l.get(i);
			sb.append(i > 0 ? ", " : "").append(f.getQuotedName());
		}
		sb.append(" ) VALUES ( ");

		for (int i = 0; i < l.size(); i++) { // campi valori
			Field f = l.get(i);
			sb.append(i > 0 ? ", " : "");
			sb.append(f.getQuotedValue());
		}

		sb.append(") ");
		return sb.toString();
	}

	/**
	 * Produces UPDATE t SET <a> = <v>, ... WHERE <key> = <keyvalue>. If no field is eligible, the
	 * SET clause is left empty.
	 */
	public String getUpdate() {
		List<Field> l = fieldsForUpdate(true);
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(table).append(" SET ");

		for (int i = 0; i < l.size(); i++) { // campi valori
			Field f = l.get(i);
			sb.append(i > 0 ? ", " : "");
			sb.append(f.getQuotedName()).append(" = ").append(f.getQuotedValue());
		}

		sb.append(" WHERE ");
		sb.append(key.getQuotedName()).append(" = ").append(key.getQuotedValue());
		return sb.toString();
	}

	/**
	 * The key value is passed through U.cint; 0 selects the insert and any other value the update.
	 * So addKey("id", 0) yields the INSERT text and addKey("id", 7) the UPDATE ending in the
	 * condition on 7.
	 */
	public String getCorrectQuery() {
		int id = U.cint(key.value);
		if (id == 0) {
			return getInsert();
		} else {
			return getUpdate();
		}
	}

	/**
	 * Esegue Insert o Update a seconda di ID. Ritorna l'id. Ignora optilock
	 *
	 * @param conn
	 * @return
	 * @throws TechException
	 * @throws OptiLockException
	 */
	public int commit(Connection conn) throws TechException, OptiLockException {
		// On insert, the returned id is SQL.insertSql's result converted with U.cint. On update,
		// it is the key value itself.
		int id = U.cint(key.value);
		if (id == 0) {
			id = U.cint(SQL.insertSql(conn, getInsert(), new LUser()));//ToDo: Alla fine servirà un LUser per questi casi??(No User...)
		} else {
			SQL.execSql(conn, getUpdate());
			id = U.cint(key.value);
		}
		return id;
	}

	public int commitWithOptilock(Connection conn, String optilock) throws TechException, OptiLockException {
		int id = U.cint(key.value);
		if (id == 0) {
			id = U.cint(SQL.insertSql(conn, getInsert(), new LUser()));//ToDo: Alla fine servirà un LUser per questi casi??(No User...)
		} else {
			// The marker " AND #OPTILOCK#" is appended after the key condition, and the optilock
			// argument is passed to SQL.updateSql together with it.
			SQL.updateSql(conn, getUpdate() + " AND #OPTILOCK#", new LUser(), optilock);
			id = U.cint(key.value);
		}
		return id;
	}


	/**
	 * Un field: nei casi più semplici
	 */
	public static class Field {
		public String name = "";
		public String value = "";
		public boolean isKey = false;
		public boolean isFunction = false;
		public boolean forInsert = true;
		public boolean forUpdate = true;

		/**
		 * A null value is replaced by "" inside the field itself. Function values such as NOW()
		 * are emitted as they are, and every other value goes through SQL.qq.
		 */
		public String getQuotedValue() {
			if (value == null) {
				value = "";
			}
			return isFunction ? value : SQL.qq(value);
		}

		public String getQuotedName() {
			return SQL.qfld(name);
		}

	}


}
