package it.garlevan.tpf.common.interfaces;

import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Facendo in modo di lavorare con un'Interface si ha modo di gestire un processo multi-modale (transazione o dati),
 * con accesso al database.
 *
 */
public interface TpfProcessorInterface {

    /**
     * Esegue ogni processamento e fissa lo stato di visualizzazione dei dati.
     *
     * @param 	req	request
     * @throws it.garlevan.tpf.common.exceptions.UserException			problema utente
     * @throws it.garlevan.tpf.common.exceptions.OptiLockException		problema di ottimistic lock
     * @throws it.garlevan.tpf.common.exceptions.TechException			problema tecnico
     */
    public void doRun(HttpServletRequest req, ServletContext ctx, Connection dbc) throws UserException, OptiLockException, TechException;
}
