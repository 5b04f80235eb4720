package it.garlevan.tpf.common.interfaces;

/**
 * Un Enum che implementa quest'interface puo' assicurare la mappatura statica tra il proprio valore e un insieme
 * di valori persistiti nel database.
 * 
 *
 */
public interface WithPersistentDatabaseValue {

	/**
	 * Il valore persistente, normalizzato (prima di scriverlo)
	 * @return valore da scrivere nel database
	 */
	public String toDatabaseValue();


    /**
     * Linear scan comparing each candidate's database value with exact equals; the first match
     * wins, so duplicate values resolve to the earlier entry.
     */
    static WithPersistentDatabaseValue fromDatabaseValue(String stValoreDalDB, WithPersistentDatabaseValue[] listaVal, WithPersistentDatabaseValue defaultVal) {

        for (WithPersistentDatabaseValue val : listaVal) {
            if (val.toDatabaseValue().equals(stValoreDalDB)) return val;
        }
        // A null default makes unknown values, including null input, fail with
        // IllegalArgumentException instead of mapping silently.
        if (defaultVal==null) throw new IllegalArgumentException("Cannot build from: "+stValoreDalDB);
        else
            return defaultVal;
    }



}
