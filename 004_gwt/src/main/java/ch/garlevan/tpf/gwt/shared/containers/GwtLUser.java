/*
 * Serializable container that carries a user's identity, login data, audit fields and class keys
 * to the GWT client. computaChiavi builds the effective key list from the class keys and the
 * user's own additions and removals, and hasKey consults that list. So computaChiavi must run
 * after stChiavi and stChiaviUtente are filled: until then hasKey answers false for any non-empty
 * key unless the user has the masterkey.
 */
package ch.garlevan.tpf.gwt.shared.containers;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * GWT container for LUser
 */
public class GwtLUser implements IsSerializable{

    // --- User variables
    public int inUserId         = 0;
    public String stLogin       = "";
    public String stPassword    = "";
    public String stRealName    = "";
    public String stAbilitato   = "";
    public String stEmail       = "";
    public int inMasterkey      = 0;
    public String stChiaviUtente= "";
    public int inNLogon         = 0;
    public String stCommento    = "";
    public String stToken       = "";

    // --- Technical variables
    public Date   dtSysDtCreazione      = null;
    /**
     * Creator and modifier are held as whole GwtLUser objects, so toString prints their own full
     * dumps nested inside this one.
     */
    public GwtLUser inSysUserCreazione  = null;
    public Date   dtSysDtModifica       = null;
    public GwtLUser inSysUserModifica   = null;
    public int    inSysOptilock         = 0;

    // --- User class values
    public int inIdClasse = 0;
    public String stNomeClasse ="";
    public String stDesClasse  ="";
    public String stChiavi      ="";

    /** Dump data */
    @Override
    public String toString() {
        String s = "";
        s += "======== LUser dump =========\n";
        s += "  UserId       : " + inUserId          +"\n";
        s += "  Login        : " + stLogin           +"\n";
        s += "  Password     : " + stPassword        +"\n";
        s += "  RealName     : " + stRealName        +"\n";
        s += "  Abilitato?   : " + stAbilitato       +"\n";
        s += "  Email        : " + stEmail           +"\n";
        s += "  Masterkey    : " + inMasterkey       +"\n";
        s += "  IdClasse     : " + inIdClasse        +"\n";
        s += "  NomeClasse   : " + stNomeClasse      +"\n";
        s += "  DesClasse    : " + stDesClasse       +"\n";
        s += "  Chiavi Cl    : " + stChiavi          +"\n";
        s += "  ChiaviUtente : " + stChiaviUtente    +"\n";
        s += "  NLogon       : " + inNLogon          +"\n";
        s += "  Commento     : " + stCommento        +"\n";
        s += "  Token        : " + stToken           +"\n";
        s += "  SysDtCreaz   : " + dtSysDtCreazione   +"\n";
        s += "  SysUserCreaz : " + inSysUserCreazione +"\n";
        s += "  SysDtMod     : " + dtSysDtModifica    +"\n";
        s += "  SysUserMod   : " + inSysUserModifica  +"\n";
        s += "  SysOptilock  : " + inSysOptilock      +"\n";
        s += "=============================\n\n";
		return s;
    }

    // --- Internals
	private List<String> arChiavi = null;

    /** Returns TRUE if this User is logged on the system */
    public boolean userLoggedOn () {
        // The default id 0, or any non-positive id, counts as not logged on.
        return (inUserId>0);
    }

    /**
     * RE-Compute class and user specific keys
     */
    public void computaChiavi() {
        // Keys are separated by single spaces and upper-cased so that hasKey, which upper-cases
        // its argument, matches regardless of case; for example "a b" gives A and B.
        String arrayChiavi[] = stChiavi.toUpperCase().split(" ");
		// The list is rebuilt from scratch, so calling this again discards the result of any
		// earlier call.
		arChiavi = new ArrayList<String>();
		arChiavi.addAll(Arrays.asList(arrayChiavi));
		String arrayModifUtente[] = stChiaviUtente.toUpperCase().split(" ");
		List<String> arModifUtente = Arrays.asList(arrayModifUtente);
        for (int i=0; i<arModifUtente.size(); i++) {
			String stM=arModifUtente.get(i).trim();
			// A leading "-" removes only the first matching class key, and an unknown key is
			// ignored; for example class keys "A B" with user keys "-B +C D" give A, C, D.
			if (stM.startsWith("-")) {
				stM = stM.substring(1);
				int k = arChiavi.indexOf(stM);
				if (k>=0) {
					arChiavi.remove(k);
				}
			} else if (stM.startsWith("+")) {
				stM = stM.substring(1);
				// "+X" and a bare "X" both append, so a key already present from the class is
				// added a second time.
				arChiavi.add(stM);
			} else {
				arChiavi.add(stM);
			}
		}
    }

    /**
     * Return TRUE if this user has a specific key
     */
    public boolean hasKey(String stKey) {
       // A masterkey of exactly 1 grants every key, even before computaChiavi has run.
       if (inMasterkey == 1) {
        return true;
       }

       if (stKey.length()==0) {
        // An empty key is like the masterkey
        return true;
       }

       if (arChiavi == null) {
           // Keys not computed yet
           return false;
       }

       int k = arChiavi.indexOf(stKey.toUpperCase());
       return k >= 0;
    } // End hasKey

} // End class
