package it.garlevan.tpf.common.exceptions;

import it.garlevan.tpf.common.containers.LDecoder;

/**
 * Segnalazione di un errore a descrizione dell'utente.
 *
 * E' tipicamente di due tipi:
 *
 * <ul>
 *     <li>Un riferimento a un i18n, che conterra' la descrizione in lingua utente</li>
 *     <li>Un messaggio libero da interpretare</li>
 * </ul>
 *
 * L'interfaccia utente comunica la frase che ha ottenuto.
 *
 */
public class UserException extends TpfException {
    private String stInfo;
    private boolean localized;

    public UserException(String st, boolean localized) {
        stInfo = st;
        this.localized = localized;
    }

    /**
     * Defaults to a free-text message, not an i18n key.
     */
    public UserException(String st) {
        stInfo = st;
        this.localized = false;
    }

    @Override
    public String toString() {
        return stInfo;
    }

    /**
     * Dice di volere la parafrasi 'umana', e non la chiave localizzata. Se non ce l'ha mostra solo la chiave
     *
     *
     * @return l'espressione umana, oppure la chiave, a seconda del tipo di messaggio.
     * @param ld interprete del linguaggio utente
     */
    public String asLocalizedMsg(LDecoder ld) {
        // A key is translated only when it is marked localized and a decoder is given; otherwise
        // the raw text or key is returned.
        if (this.localized) {
            if (ld!=null) return ld.k(stInfo);
        }
        return stInfo;
    }
}
