/*
 * Holds a logged-on user's profile as strings and derives the user's current access keys from two
 * space-separated fields. setChiavi and setChiaviUtente each store their text and then call
 * computaChiavi, which rebuilds arChiaviCorrenti from both fields; because both start as empty
 * strings, the fields can be set in either order and the last call sees both values. hasKey
 * answers page access checks against that derived list, with the master key and an empty required
 * key granting access outright.
 */
package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.U;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilizzato per l'oggetto psGUser nel context.
 */

public class LUser implements Serializable {

  /**
   * Used only by hasKey, to log a call with a null key.
   */
  static final Logger logger = LoggerFactory.getLogger(LUser.class);

  /**
   * Upper-cased keys derived from stChiavi and stChiaviUtente. It stays null until setChiavi or
   * setChiaviUtente runs, and hasKey denies every non-empty key while it is null.
   */
  private ArrayList arChiaviCorrenti = null;

  /**
   * Ritorna true se un utente si e' loggato
   */

  public boolean userLoggedOn() {
    // A user id made only of spaces counts as not logged on.
    return stUserId.trim().length() > 0;
  }


  /**
   * Compila l'array delle chiavi correnti in base ai campi ChiaviUtente e Chiavi
   */

  public void computaChiavi() {

    // Base keys are upper-cased so that hasKey, which upper-cases the key it is given, matches
    // them regardless of case.
    arChiaviCorrenti = U.split( this.stChiavi.toUpperCase() , " " );

    // Aggiungiamo o togliamo le eventuali chiavi aggiuntive
    //
    ArrayList ar1 = U.split( this.stChiaviUtente.toUpperCase() , " " );

    // Each user key edits the base list in order. For example, with base "a b" and user keys "-a
    // +c d", and assuming U.split yields one entry per word, the list goes from [A, B] to [B],
    // then [B, C], then [B, C, D].
    for ( int i = 0 ; i < ar1.size() ; i++ ) {
      String stK = ( (String ) ar1.get( i ) ).trim();

      // A leading '-' removes the key; the prefix is stripped before the lookup so "-A" looks for
      // "A".
      if ( stK.startsWith( "-" ) ) {
        stK = stK.substring( 1 );

        // tolta
        //
        int pos = arChiaviCorrenti.indexOf( stK );

        // Only the first occurrence is removed, and a key that is not present is silently ignored.
        if ( pos >= 0 )
          arChiaviCorrenti.remove( pos );

      } else if ( stK.startsWith( "+" ) ) {
        // A leading '+' adds the key exactly like an unprefixed one; neither path checks whether
        // the key is already present.
        stK = stK.substring( 1 );

        arChiaviCorrenti.add( stK );

      } else {
        // Semplice
        arChiaviCorrenti.add( stK );
      }

    }

  }


  /**
   * Verifica l'esistenza di una chiave tra le chiavi correnti dell'utente.
   * <p/>
   * A page can have "M1" or "A" or void as tpf_key value. If void, access is allowed.
   */

  public boolean hasKey( String value ) {

    // A null key is logged as an error but still grants access.
    if ( null == value ) {
      logger.error( "LUser hasKey() called with 'null' key to check." );
      return true;
    }

    // the master key grants every access
    if ( this.stMasterkey.equalsIgnoreCase( "1" ) )
      return true;

    // void as key means default access
    if ( value.length() == 0 )
      return true;

    // access not allowed if no keys are declared in the user context
    if ( null == this.arChiaviCorrenti )
      return false;

    // The key is upper-cased but not trimmed, so " M1" does not match "M1".
    if ( this.arChiaviCorrenti.indexOf( value.toUpperCase() ) >= 0 )
      return true;

    return false;
  }


  /**
   * Ritorna l'elenco delle chiavi in formato leggibile
   */

  public String dumpKeys() {
    // The dump is labelled with the login so that keys of different users can be told apart.
    return U.dumpObj( "Chiavi di " + this.stLogin , this.arChiaviCorrenti );
  }


  /**
   * Chiavi attive separate da spazio
   */
  public String getSetOfActiveKeys() {
    // Gives the derived keys back as one space-separated string; the result reflects the last
    // recomputation, not the raw fields.
    return U.join( arChiaviCorrenti , " " );
  }

  /*
   * *************** BEAN: GETTERS and SETTERS **************** *
   */

  private String stUserId = "";
  private String stLogin = "";
  private String stPassword = "";
  private String stRealName = "";
  private String stAbilitato = "";
  private String stEmail = "";
  /**
   * Grants every key in hasKey when equal to "1", ignoring case.
   */
  private String stMasterkey = "";
  private String stClasse = "";
  /**
   * Per-user adjustments to stChiavi: words starting with '-' remove a key, words starting with
   * '+' or with no prefix add one.
   */
  private String stChiaviUtente = "";
  private String stNLogon = "";
  private String stCommento = "";
  private String stToken = "";
  private String stSysDtCreazione = "";
  private String stSysUserCreazione = "";
  private String stSysDtModifica = "";
  private String stSysUserModifica = "";
  private String stSysOptilock = "";
  private String stIdClasse = "";
  private String stNomeClasse = "";
  private String stDesClasse = "";
  /**
   * Base key list, space separated; its setter recomputes the derived keys.
   */
  private String stChiavi = "";

  private String lastLogon = "";
  /**
   * Set from outside; nothing in this class reads it apart from the getter and toString.
   */
  private boolean loggedOnViaOTP = false;

  public void setUserId( String value ) {
    this.stUserId = value;
  }

  public String getUserId() {
    return this.stUserId;
  }

  public void setLogin( String value ) {
    this.stLogin = value;
  }

  public String getLogin() {
    return this.stLogin;
  }

  public void setPassword( String value ) {
    this.stPassword = value;
  }

  public String getPassword() {
    return this.stPassword;
  }

  public void setRealName( String value ) {
    this.stRealName = value;
  }

  public String getRealName() {
    return this.stRealName;
  }

  public void setAbilitato( String value ) {
    this.stAbilitato = value;
  }

  public String getAbilitato() {
    return this.stAbilitato;
  }

  public void setEmail( String value ) {
    this.stEmail = value;
  }

  public String getEmail() {
    return this.stEmail;
  }

  public void setMasterkey( String value ) {
    this.stMasterkey = value;
  }

  public String getMasterkey() {
    return this.stMasterkey;
  }

  public void setClasse( String value ) {
    this.stClasse = value;
  }

  public String getClasse() {
    return this.stClasse;
  }

  public void setChiaviUtente( String value ) {
    this.stChiaviUtente = value;
    // Recomputing here keeps arChiaviCorrenti in step with both key fields, whichever setter runs
    // last.
    computaChiavi();
  }

  public String getChiaviUtente() {
    return this.stChiaviUtente;
  }

  public void setNLogon( String value ) {
    this.stNLogon = value;
  }

  public String getNLogon() {
    return this.stNLogon;
  }

  public void setCommento( String value ) {
    this.stCommento = value;
  }

  public String getCommento() {
    return this.stCommento;
  }

  public void setToken( String value ) {
    this.stToken = value;
  }

  public String getToken() {
    return this.stToken;
  }

  public void setSysDtCreazione( String value ) {
    this.stSysDtCreazione = value;
  }

  public String getSysDtCreazione() {
    return this.stSysDtCreazione;
  }

  public void setSysUserCreazione( String value ) {
    this.stSysUserCreazione = value;
  }

  public String getSysUserCreazione() {
    return this.stSysUserCreazione;
  }

  public void setSysDtModifica( String value ) {
    this.stSysDtModifica = value;
  }

  public String getSysDtModifica() {
    return this.stSysDtModifica;
  }

  public void setSysUserModifica( String value ) {
    this.stSysUserModifica = value;
  }

  public String getSysUserModifica() {
    return this.stSysUserModifica;
  }

  public void setSysOptilock( String value ) {
    this.stSysOptilock = value;
  }

  public String getSysOptilock() {
    return this.stSysOptilock;
  }

  public void setIdClasse( String value ) {
    this.stIdClasse = value;
  }

  public String getIdClasse() {
    return this.stIdClasse;
  }

  public void setNomeClasse( String value ) {
    this.stNomeClasse = value;
  }

  public String getNomeClasse() {
    return this.stNomeClasse;
  }

  public void setDesClasse( String value ) {
    this.stDesClasse = value;
  }

  public String getDesClasse() {
    return this.stDesClasse;
  }

  public void setChiavi( String value ) {
    this.stChiavi = value;
    // Same recomputation as in setChiaviUtente, so changing the base keys also reapplies the
    // user's adjustments.
    computaChiavi();
  }

  public String getChiavi() {
    return this.stChiavi;
  }

  public String getLastLogon() {
    return lastLogon;
  }

  public void setLastLogon( String lastLogon ) {
    this.lastLogon = lastLogon;
  }

  public void setLoggedOnViaOTP( boolean loggedOnViaOTP ) {
    this.loggedOnViaOTP = loggedOnViaOTP;
  }

  public boolean isLoggedOnViaOTP() {
    return loggedOnViaOTP;
  }


  @Override
  public String toString() {
    // Lists the derived key list and every stored field, including stPassword, in declaration
    // order.
    return "LUser{" +
            "arChiaviCorrenti=" + arChiaviCorrenti +
            ", stUserId='" + stUserId + '\'' +
            ", stLogin='" + stLogin + '\'' +
            ", stPassword='" + stPassword + '\'' +
            ", stRealName='" + stRealName + '\'' +
            ", stAbilitato='" + stAbilitato + '\'' +
            ", stEmail='" + stEmail + '\'' +
            ", stMasterkey='" + stMasterkey + '\'' +
            ", stClasse='" + stClasse + '\'' +
            ", stChiaviUtente='" + stChiaviUtente + '\'' +
            ", stNLogon='" + stNLogon + '\'' +
            ", stCommento='" + stCommento + '\'' +
            ", stToken='" + stToken + '\'' +
            ", stSysDtCreazione='" + stSysDtCreazione + '\'' +
            ", stSysUserCreazione='" + stSysUserCreazione + '\'' +
            ", stSysDtModifica='" + stSysDtModifica + '\'' +
            ", stSysUserModifica='" + stSysUserModifica + '\'' +
            ", stSysOptilock='" + stSysOptilock + '\'' +
            ", stIdClasse='" + stIdClasse + '\'' +
            ", stNomeClasse='" + stNomeClasse + '\'' +
            ", stDesClasse='" + stDesClasse + '\'' +
            ", stChiavi='" + stChiavi + '\'' +
            ", lastLogon='" + lastLogon + '\'' +
            ", loggedOnViaOTP=" + loggedOnViaOTP +
            '}';
  }
}


//___EOF___
