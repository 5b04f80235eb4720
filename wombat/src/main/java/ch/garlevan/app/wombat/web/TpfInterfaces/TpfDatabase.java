package ch.garlevan.app.wombat.web.TpfInterfaces;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;

import java.util.Date;

/**
 *
 * Tpf database objects extend this class
 * to carry the audit and optilock fields.
 *
 * Each pojo must have these fields available.
 * In reality they are used by the framework.
 * Please note the numeric ones have a 0 default value
 *
 */

public class TpfDatabase {

    private int sys_user_creazione  = 0;
    private int sys_user_modifica   = 0;
    private java.util.Date sys_dt_creazione = null;
    private java.util.Date sys_dt_modifica  = null;
    private int sys_optilock = 0 ;


    public int getSys_user_creazione() {
        return sys_user_creazione;
    }

    public void setSys_user_creazione(int sys_user_creazione) {
        this.sys_user_creazione = sys_user_creazione;
    }

    public int getSys_user_modifica() {
        return sys_user_modifica;
    }

    public void setSys_user_modifica(int sys_user_modifica) {
        this.sys_user_modifica = sys_user_modifica;
    }

    public Date getSys_dt_creazione() {
        return sys_dt_creazione;
    }

    public void setSys_dt_creazione(Date sys_dt_creazione) {
        this.sys_dt_creazione = sys_dt_creazione;
    }

    public Date getSys_dt_modifica() {
        return sys_dt_modifica;
    }

    public void setSys_dt_modifica(Date sys_dt_modifica) {
        this.sys_dt_modifica = sys_dt_modifica;
    }

    public int getSys_optilock() {
        return sys_optilock;
    }

    public void setSys_optilock(int sys_optilock) {
        this.sys_optilock = sys_optilock;
    }


    /**
     * Called right before saving the object in the DB,
     * this method fills in user and date based on the
     * activities we're engaged into - creation or modification
     */
    public void fixOnSave(LUser u) {
            if (getSys_user_creazione() == 0 ) {
                setSys_user_creazione(U.cint(u.getUserId()));
                setSys_dt_creazione(new Date());
            } else {
                setSys_user_modifica(U.cint(u.getUserId()));
                setSys_dt_modifica(new java.util.Date());
            }
    }

}
