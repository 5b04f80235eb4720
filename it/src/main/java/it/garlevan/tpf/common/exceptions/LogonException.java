package it.garlevan.tpf.common.exceptions;

/**
 * Eccezione di tipo tecnico, effetto del fallimento di un Logon.
 */
public class LogonException extends TpfException {
    private String stInfo;

    /**
     * The text is kept only in stInfo, so getMessage returns null; read it through toString.
     */
    public LogonException(String st) {
        stInfo = st;
    }

    @Override
    public String toString() {
        return stInfo;
    }
}
