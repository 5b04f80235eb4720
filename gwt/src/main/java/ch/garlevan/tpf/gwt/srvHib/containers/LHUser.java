/*
 * User record with SysCols audit columns. It is copied to LHUserDTO for the client, updated back
 * from one, and turned into the LUser used by the tpf layer. Both outgoing conversions read
 * through the linked LHClass. trackLogon and getPrintableName derive small values from the same
 * fields.
 */
package ch.garlevan.tpf.gwt.srvHib.containers;

import ch.garlevan.tpf.gwt.shared.containers.dto.LHUserDTO;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;

import java.util.Date;

public class LHUser extends SysCols {

    private int user_id = 0;
    private String login = "";
    private String password = "";
    private int pversion = 1;       // Il numero della serie di passwords
    private String psalt = "";      // Il salt della password
    private String real_name = "";
    private int abilitato = 0;
    private String email = "";
    private int masterkey = 0;
    /**
     * Unlike the other fields, classe starts null; asDTO and asLUser dereference it, so it must be
     * set before either is called.
     */
    private LHClass classe;

    private String chiavi_utente = "";
    private int n_logon = 0;
    /**
     * Defaults to the construction time rather than null.
     */
    private Date ultimo_logon = new Date();

    private String commento = "";
    private String token = "";

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPsalt() {
        return psalt;
    }

    public void setPsalt(String psalt) {
        this.psalt = psalt;
    }

    public int getPversion() {
        return pversion;
    }

    public void setPversion(int pversion) {
        this.pversion = pversion;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public int getAbilitato() {
        return abilitato;
    }

    public void setAbilitato(int abilitato) {
        this.abilitato = abilitato;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getMasterkey() {
        return masterkey;
    }

    public void setMasterkey(int masterkey) {
        this.masterkey = masterkey;
    }

    public LHClass getClasse() {
        return classe;
    }

    public void setClasse(LHClass classe) {
        this.classe = classe;
    }

    public String getChiavi_utente() {
        return chiavi_utente;
    }

    public void setChiavi_utente(String chiavi_utente) {
        this.chiavi_utente = chiavi_utente;
    }

    public int getN_logon() {
        return n_logon;
    }

    public void setN_logon(int n_logon) {
        this.n_logon = n_logon;
    }

    public Date getUltimo_logon() {
        return ultimo_logon;
    }

    public void setUltimo_logon(Date ultimo_logon) {
        this.ultimo_logon = ultimo_logon;
    }

    public String getCommento() {
        return commento;
    }

    public void setCommento(String commento) {
        this.commento = commento;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public LHUserDTO asDTO() {
        LHUserDTO dto = new LHUserDTO();
        dto.setUser_id(user_id);
        dto.setLogin(login);
        dto.setPassword(password);
        dto.setPversion(pversion);
        dto.setPsalt(psalt);
        dto.setReal_name(real_name);
        dto.setAbilitato(abilitato);
        dto.setEmail(email);
        dto.setMasterkey(masterkey);
        // The class is nested as its own DTO; the audit columns of SysCols are not copied.
        dto.setClasse(classe.asDTO());
        dto.setChiavi_utente(chiavi_utente);
        dto.setN_logon(n_logon);
        dto.setUltimo_logon(ultimo_logon);
        dto.setCommento(commento);
        dto.setToken(token);
        return dto;
    }

     /**
      * user_id and classe are left untouched, so a DTO cannot change the user's identity or class.
      */
     public void fromDTO(LHUserDTO dto) {
        setLogin(dto.getLogin());
        setPassword(dto.getPassword());
        setPsalt(dto.getPsalt());
        setPversion(dto.getPversion());
        setReal_name(dto.getReal_name());
        setAbilitato(dto.getAbilitato());
        setEmail(dto.getEmail());
        setMasterkey(dto.getMasterkey());
        setChiavi_utente(dto.getChiavi_utente());
        // The DTO gives n_logon as an Integer; cint maps null to 0, so null becomes 0 and 5 stays
        // 5.
        setN_logon(cint( dto.getN_logon() ));
        setUltimo_logon(dto.getUltimo_logon());
        setCommento(dto.getCommento());
        setToken(dto.getToken());
    }

    /**
     * Avoids the NullPointerException that unboxing a null Integer would throw.
     */
    private int cint(Integer value ) {
        return value == null ? 0 : value;
    }


    /**
     * Numbers become strings by concatenation, e.g. masterkey 1 becomes "1"; the class id is
     * written to both classe and idClasse.
     */
    public LUser asLUser() {
        LUser u = new LUser();
        u.setAbilitato("" + getAbilitato());
        u.setChiavi(getClasse().getChiavi());
        u.setChiaviUtente(getChiavi_utente());
        u.setClasse("" + getClasse().getId_classe());
        u.setCommento(getCommento());
        u.setDesClasse(getClasse().getDes_classe());
        u.setEmail(getEmail());
        u.setIdClasse("" + getClasse().getId_classe());
        u.setLogin(getLogin());
        u.setMasterkey("" + getMasterkey());
        u.setNLogon("" + getN_logon());
        u.setNomeClasse(getClasse().getNome_classe());
        u.setPassword(getPassword());
        u.setRealName(getReal_name());
        // Audit dates go through U.gtData with this pattern; audit users are reduced to their ids
        // through getUserId.
        u.setSysDtCreazione(U.gtData("yyyy-MM-dd HH:mm:ss", getSys_dt_creazione()));
        u.setSysDtModifica(U.gtData("yyyy-MM-dd HH:mm:ss", getSys_dt_modifica()));
        u.setSysOptilock("" + getSys_optilock());
        u.setSysUserCreazione(getUserId(getSys_user_creazione()));
        u.setSysUserModifica(getUserId(getSys_user_modifica()));
        u.setToken(getToken());
        u.setUserId("" + getUser_id());

        // Called last, after every field, including both key strings, has been set.
        u.computaChiavi();

        return u;
    }

    /**
     * Chiede l'userId al target.
     * @param user
     * @return 
     */
    private String getUserId(LHUser user) {
        // A row that was never modified has no sys_user_modifica, so an empty string is returned
        // rather than failing.
        if (user == null) {
            return "";
        } else {
            return "" + user.getUser_id();
        }
    }

    /**
     * Flick del numero progressivo di accessi
     */
    public void trackLogon() {
        // Adds one, e.g. 3 becomes 4; ultimo_logon is not touched here, so the caller sets it
        // separately.
        setN_logon(getN_logon() + 1);
    }


    /**
     * Riempi il nome reale con la login se il campo real name
     * è vuoto.
     */
    public String getPrintableName() {
        String fullName = getReal_name();
        // Trimming makes a whitespace-only name count as empty, so "  " yields the login.
        if (fullName.trim().length() == 0) {
            return getLogin();
        } else {
            return fullName;
        }
    }

}
