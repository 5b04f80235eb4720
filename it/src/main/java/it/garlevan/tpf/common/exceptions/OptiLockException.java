package it.garlevan.tpf.common.exceptions;

/**
 * Si e' chiesto di fare un UPDATE su una riga di un record, ma si e' verificato un conflitto di ottimistic lock
 * del tipo:
 *
 * <pre>
 *     UPDATE tabella SET COLONNA = "buh" WHERE PK_ID = 435 AND VERSIONE = 0;
 * </pre>
 *
 * la 'versione' e' cambiata, e la cosa dimostra un conflitto con altri utenti
 */
public class OptiLockException extends TpfException {
    private String stInfo;
    private String stTabella;

    /**
     * Table name first, then message; toString renders "message in tabella 'name'".
     */
    public OptiLockException(String stTabella, String st) {
        stInfo = st;
        this.stTabella = stTabella;
    }

    @Override
    public String toString() {
        return stInfo + " in tabella '" + this.stTabella + "'";
    }
}
