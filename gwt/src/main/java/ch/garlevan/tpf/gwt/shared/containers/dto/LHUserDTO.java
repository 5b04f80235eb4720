/*
 * Carries one user record: login, password with its confirmation, salt and format version, class,
 * keys, logon count and comment. Most getters pass the stored value through bon, so null strings
 * read as empty, strings come back trimmed and null Integers read as 0. Setters store values
 * unchanged. validate checks the login, then the class, then that the password and its
 * confirmation match, and returns the first failing message key, or an empty string when all pass.
 */
package ch.garlevan.tpf.gwt.shared.containers.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

/**
 * The DTO for a L_USER
 */

public class LHUserDTO implements DTO, IsSerializable {

    private Integer user_id = null;
    private String login = "";
    private String password = "";
    private String confirmPassword = "";

    /**
     * Password format version.
     */
    private Integer pversion = 1;

    /**
     * Password salt field
     */
    private String psalt = "";

    private String real_name = "";
    /**
     * Defaults to 1, while getAbilitato reads a null as 0.
     */
    private Integer abilitato = 1;
    private String email = "";
    private Integer masterkey = 0;
    private LHClassDTO classe = null;
    private String chiavi_utente = "";
    private Integer n_logon = 0;
    private Date ultimo_logon = null;
    private String commento = "";
    private String token = "";


    /**
     * Returned raw and may be null, unlike the other Integer getters that map null to 0.
     */
    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public String getLogin() {
        return bon(login);
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return bon(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfirmPassword() {
        return bon(confirmPassword);
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public void setPversion(Integer pversion) {
        this.pversion = pversion;
    }

    public Integer getPversion() {
        return this.pversion;
    }

    public void setPsalt(String psalt) {
        this.psalt = psalt;
    }

    /**
     * Returned without bon, so a null or padded salt comes back exactly as stored; getPversion
     * likewise skips null handling.
     */
    public String getPsalt() {
        return this.psalt;
    }


    public String getReal_name() {
        return bon(real_name);
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public Integer getAbilitato() {
        return bon(abilitato);
    }

    public void setAbilitato(Integer abilitato) {
        this.abilitato = abilitato;
    }

    public String getEmail() {
        return bon(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getMasterkey() {
        return bon(masterkey);
    }

    public void setMasterkey(Integer masterkey) {
        this.masterkey = masterkey;
    }


    public LHClassDTO getClasse() {
        return classe;
    }

    public void setClasse(LHClassDTO classe) {
        this.classe = classe;
    }


    public String getChiavi_utente() {
        return bon(chiavi_utente);
    }

    public void setChiavi_utente(String chiavi_utente) {
        this.chiavi_utente = chiavi_utente;
    }

    public Integer getN_logon() {
        return bon(n_logon);
    }

    public void setN_logon(Integer n_logon) {
        this.n_logon = n_logon;
    }

    public Date getUltimo_logon() {
        // A missing last logon reads as a new Date holding the time of the call, not null; the
        // field itself stays null.
        if (ultimo_logon == null) return new Date();
        return ultimo_logon;
    }

    public void setUltimo_logon(Date ultimo_logon) {
        this.ultimo_logon = ultimo_logon;
    }

    public String getCommento() {
        return bon(commento);
    }

    public void setCommento(String commento) {
        this.commento = commento;
    }

    public String getToken() {
        return bon(token);
    }

    public void setToken(String token) {
        this.token = token;
    }


    // Validazione
    public String validate() {
        if ( getLogin().length()==0 )
            return "tpf_users_err_login";
        // getClasse does no null mapping, so an unset class fails here.
        if ( getClasse() == null )
            return "tpf_users_err_class";
        // Both sides are trimmed before comparing, so " abc" and "abc" match, and two empty fields
        // also pass.
        if ( ! getPassword().equals(getConfirmPassword()) )
            return "tpf_users_err_confirmpassw";
        return "";
    }

    private String bon(String s) {
        if (s==null) return "";
        return s.trim();
    }

    private Integer bon(Integer i) {
        if (i == null) return 0;
        return i;
    }

}
