package ch.garlevan.tpf.gwt.shared.containers;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * With respect to its SQL counterpart, this object has a additional helper,
 * to make faster the computation of the execution rights on GUI elements.
 */
public class GwtLUser implements IsSerializable {

    public int inUserId = 0;
    public String stLogin = "";
    public String stPassword = "";
    public String stRealName = "";

    public String stAbilitato = "";

    public String stEmail = "";
    public int inMasterkey = 0;

    public String stChiaviUtente = "";
    public int inNLogon = 0;
    public String stCommento = "";
    public String stToken = "";

    public java.util.Date dtSysDtCreazione = null;
    public GwtLUser inSysUserCreazione = null;
    public java.util.Date dtSysDtModifica = null;
    public GwtLUser inSysUserModifica = null;
    public int inSysOptilock = 0;

    public int inIdClasse = 0;
    public String stNomeClasse = "";
    public String stDesClasse  = "";
    public String stChiavi = "";


    @Override
    public String toString() {
        String s = "";
        s += "======== LUser dump =========\n";
        s += "  UserId       : " + inUserId + "\n";
        s += "  Login        : " + stLogin + "\n";
        s += "  Password     : " + stPassword + "\n";
        s += "  RealName     : " + stRealName + "\n";
        s += "  Abilitato?   : " + stAbilitato + "\n";
        s += "  Email        : " + stEmail + "\n";
        s += "  Masterkey    : " + inMasterkey + "\n";

        s += "  IdClasse     : " + inIdClasse   + "\n";
        s += "  NomeClasse   : " + stNomeClasse + "\n";
        s += "  DesClasse    : " + stDesClasse  + "\n";
        s += "  Chiavi Cl    : " + stChiavi     + "\n";

        s += "  ChiaviUtente : " + stChiaviUtente + "\n";
        s += "  NLogon       : " + inNLogon + "\n";
        s += "  Commento     : " + stCommento + "\n";
        s += "  Token        : " + stToken + "\n";


        s += "  SysDtCreaz   : " + dtSysDtCreazione  + "\n";
        s += "  SysUserCreaz : " + inSysUserCreazione + "\n";
        s += "  SysDtMod     : " + dtSysDtModifica    + "\n";
        s += "  SysUserMod   : " + inSysUserModifica  + "\n";
        s += "  SysOptilock  : " + inSysOptilock      + "\n";
        s += "=============================\n\n";
        return s;
    }


    /**
     * This is the computed array with all permissions.
     *
     */
    private List<String> arChiavi = null;

    /**
     * True if the user has a valid id.
     */
    public boolean userLoggedOn() {
        return inUserId > 0;
    }

    /**
     * You must call this after having recomputed 
     * everything.
     */
    public void computaChiavi() {
        // Keys are split on single spaces after upper-casing. Doubled spaces leave empty entries,
        // and an empty stChiavi gives the single key "".
        String[] arrayChiavi = stChiavi.toUpperCase().split(" ");
        arChiavi  = new ArrayList();
        arChiavi.addAll(Arrays.asList(arrayChiavi));
        
        // adesso, le chiavi dello user
        String [] arrayModifUtente = stChiaviUtente.toUpperCase().split(" ");
        List<String> arModifUtente = Arrays.asList( arrayModifUtente );
        
        for (int i=0; i < arModifUtente.size(); i++) {
            // Class keys go in first and the user entries are applied after them in order. A "-K"
            // can therefore only remove a K that is already present, and it removes just one
            // occurrence.
            String stM = arModifUtente.get(i).trim();
            if ( stM.startsWith("-")) {
                // Devo toglierla
                stM = stM.substring(1);
                int k = arChiavi.indexOf(stM);
                if ( k >= 0 ) {
                    arChiavi.remove(k);
                }
            } else if ( stM.startsWith("+")) {
                // Devo aggiungerla
                stM = stM.substring(1);
                // Duplicates are kept. If "+K" adds a second copy, it takes two "-K" entries to
                // remove both.
                arChiavi.add(stM);
            } else {
                // Sta di diritto e va aggiunta
                arChiavi.add(stM);
            }
        }
        
    }

    /**
     * Controllo che un certa chiave sia contenuta nelle chiavi, oppure sia
     * composta da una stringa vuota
     */
    public boolean hasKey(String stKey) {
        // A master key grants every key, even if computaChiavi has never been called.
        if ( inMasterkey == 1) return true;
        if ( stKey.length() == 0) return true;
        // Until computaChiavi runs, every non-empty key is refused.
        if (arChiavi == null) return false;
        // The lookup is case-insensitive only because both the stored keys and the query are
        // upper-cased.
        int k = arChiavi.indexOf( stKey.toUpperCase() );
        return k>= 0;
    }


}
