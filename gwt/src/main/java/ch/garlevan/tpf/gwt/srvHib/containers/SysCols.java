/*
 * Audit columns inherited by LHClass and LHUser: creation and modification timestamps, the LHUser
 * behind each, and sys_optilock. upgradeSysCols is the single place that fills them. It tells
 * insert from update only by whether a creation date is present.
 */
package ch.garlevan.tpf.gwt.srvHib.containers;

import java.util.Date;

/**
 * Superclasse contenente JUST i metadati che accompagnano ogni tupla nelle
 * tabelle.
 */
public class SysCols  {

    /**
     * A null value marks a row never stamped; upgradeSysCols relies on this to choose the insert
     * branch.
     */
    private Date sys_dt_creazione = null;
    /**
     * Refers to LHUser, which itself extends SysCols, so users carry users as their audit authors.
     */
    private LHUser sys_user_creazione = null;
    private Date sys_dt_modifica = null;
    private LHUser sys_user_modifica = null;
    private int sys_optilock = 0;

    public Date getSys_dt_creazione() {
        return sys_dt_creazione;
    }

    public void setSys_dt_creazione(Date sys_dt_creazione) {
        this.sys_dt_creazione = sys_dt_creazione;
    }

    public LHUser getSys_user_creazione() {
        return sys_user_creazione;
    }

    public void setSys_user_creazione(LHUser sys_user_creazione) {
        this.sys_user_creazione = sys_user_creazione;
    }

    public Date getSys_dt_modifica() {
        return sys_dt_modifica;
    }

    public void setSys_dt_modifica(Date sys_dt_modifica) {
        this.sys_dt_modifica = sys_dt_modifica;
    }

    public LHUser getSys_user_modifica() {
        return sys_user_modifica;
    }

    public void setSys_user_modifica(LHUser sys_user_modifica) {
        this.sys_user_modifica = sys_user_modifica;
    }

    public int getSys_optilock() {
        return sys_optilock;
    }

    public void setSys_optilock(int sys_optilock) {
        this.sys_optilock = sys_optilock;
    }




    /**
     * Funzione di aggiornamento centrale dei meta-dati.
     * Imposta utente e data di creazione se la tupla è nuova, altrimenti quelli di modifica.
     */
    public void upgradeSysCols(LHUser user) {
        // On the first call the creation pair is set; any later call touches only the modification
        // pair, and sys_optilock is never changed here.
        if (getSys_dt_creazione() == null ) {
            //inserimento
            setSys_user_creazione(user);
            // The time comes from the JVM clock, not from the database as with NOW() in
            // arch_syslog.
            setSys_dt_creazione(new Date());
        } else {
            //modifica
            setSys_user_modifica(user);
            // Each update overwrites the previous modifier and date, so only the latest change is
            // kept.
            setSys_dt_modifica(new Date());
        }
    }

}
