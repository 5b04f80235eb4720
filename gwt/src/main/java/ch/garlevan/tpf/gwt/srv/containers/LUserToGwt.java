/*
 * Copies each LUser field into a new GwtLUser. Numeric ids and counters are converted with U.cint,
 * and strings are passed through as they are. computaChiavi is called once all fields are set.
 */
package ch.garlevan.tpf.gwt.srv.containers;

import ch.garlevan.tpf.gwt.shared.containers.GwtLUser;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;

/**
 *
 * Converts a LUser object into its GWT counterpart, copying
 * its fields and computing the user's keys.
 *
 */
public class LUserToGwt {

    /**
     * Builds a fresh object on each call; oU must not be null, because its getters are called
     * directly.
     */
    public static GwtLUser toGwt(LUser oU) {
        GwtLUser gwt = new GwtLUser();
        gwt.inUserId = U.cint(oU.getUserId());
        gwt.stLogin = oU.getLogin();
        gwt.stPassword = oU.getPassword();
        gwt.stRealName = oU.getRealName();
        gwt.stAbilitato = oU.getAbilitato();
        gwt.stEmail = oU.getEmail();
        gwt.inMasterkey = U.cint(oU.getMasterkey());
        gwt.stChiaviUtente = oU.getChiaviUtente();
        gwt.inNLogon = U.cint(oU.getNLogon());
        gwt.stCommento = oU.getCommento();
        gwt.stToken = oU.getToken();
        gwt.inIdClasse = U.cint(oU.getIdClasse());
        gwt.stNomeClasse = oU.getNomeClasse();
        gwt.stDesClasse = oU.getDesClasse();
        gwt.stChiavi = oU.getChiavi();
        // Runs after every field has been copied, so any field it reads is already filled.
        gwt.computaChiavi();

        return gwt;
    }

}
