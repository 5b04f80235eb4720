package it.garlevan.tpf;

/**
 * Mi servono i formati data abitualmente usati. Serve anche come tracciatura dei formati/stili usati
 */
public enum TimeFormat {
	DATA_DB("yyyy-MM-dd"),
	DATA_ITA("dd/MM/yyyy"),
	DATA_ORA("HH:mm:ss"),
	/**
	 * The dot between date and time sets this apart from DATA_MYSQL.
	 */
	DATA_TIMESTAMP("yyyy-MM-dd.HH:mm:ss"),
	DATA_MYSQL("yyyy-MM-dd HH:mm:ss"),
	/**
	 * H is not zero-padded, for example 9:05.
	 */
	DATA_ORA_ITA("dd/MM/yyyy, H:mm"),
	JS_DATE("yyyy-MM-dd'T'HH:mm:ss");
	final String formatString;

	TimeFormat(String answer) {
		this.formatString = answer;
	}


}
