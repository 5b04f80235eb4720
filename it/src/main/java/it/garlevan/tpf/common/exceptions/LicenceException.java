package it.garlevan.tpf.common.exceptions;

/**
 * Eccezione di tipo tecnico, problema con la licenza.
 */
public class LicenceException extends TpfException {
    private String stInfo;

    /**
     * The text is kept in stInfo, not in the Exception message, so getMessage returns null.
     */
    public LicenceException(String st) {
        stInfo = st;
    }

    @Override
    public String toString() {
        return stInfo;
    }
}
