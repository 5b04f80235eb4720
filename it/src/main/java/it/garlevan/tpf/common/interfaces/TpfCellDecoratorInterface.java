package it.garlevan.tpf.common.interfaces;

import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

/**
 * Visitatore di una tabella dati per sostituzione in manipolazioni.
 *
 * <p>E' semanticamente simile a TpfIntldDecoratorInterface; questa puo' modificare il valore
 * dando interpretazione della cella.</p>
 *
 */
public interface TpfCellDecoratorInterface {

    /**
     * Manipola valore che si vuole valorizzare
     *
     * @param ltData dati originali
     * @param x riga
     * @param y colonna
     * @param stOutput iniziale, manipolarla per uscire nuova uscita
     * @return uscita manipolata
     */
    String decorate(LTable ltData, int x, int y, String stOutput) throws TechException;


}
