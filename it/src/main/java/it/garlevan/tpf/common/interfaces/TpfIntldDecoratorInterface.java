package it.garlevan.tpf.common.interfaces;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.exceptions.TechException;

/**
 * Visitabile per sostituzione in manipolazioni interne di colonne che rappresentano valori da decodificare.
 *
 * <p>E' semanticamente simile a TpfCellDecoratorInterface.</p>
 *
 */
public interface TpfIntldDecoratorInterface {

    /**
     * Modifica le proprieta' per effettuare il decoding con il vocabolario suggerito.
     *
     * ATTENZIONE: questo metodo modifica lo stato dell'oggetto stesso.
     *
     * @param ld decoder da usare
     */
    void setDecoder(LDecoder ld) throws TechException;


}
