package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.Str;

import java.io.Serializable;

/**
 * Holds the verb chosen for a call, with its request parameter and called URL.
 */

public class LVerbChosen implements Serializable {

  // Verb to use for call
  private String stVerbo = "";

  // Request param to elaborate
  private String stReqParam = "";

  // Page or procedure to use for call
  private String stUrlChiamata = "";

  // False when the verb was given with a leading '$'
  private boolean boUseRealSession = true;

  public String getVerbo() {
    return stVerbo;
  }

  public void setVerbo( String _verbo ) {
    // Null becomes an empty string here, so the getters never return null.
    this.stVerbo = Str.s( _verbo );
    // Reset first so a later verb without "$" does not keep a previous false.
    boUseRealSession = true;
    // Only one leading "$" is stripped: "$$X" gives verb "$X" with the real session off.
    if (this.stVerbo.startsWith( "$" )) {
      this.stVerbo = this.stVerbo.substring( 1 );
      boUseRealSession = false;
    }
  }

  public String getReqParam() {
    return stReqParam;
  }

  public void setReqParam( String _reqParam ) {
    this.stReqParam = Str.s( _reqParam );
  }

  public String getUrlChiamata() {
    return stUrlChiamata;
  }

  public void setUrlChiamata( String _urlChiamata ) {
    this.stUrlChiamata = Str.s( _urlChiamata );
  }

  public boolean isUsingRealSession() {
    return boUseRealSession;
  }

  /**
   * The session flag is not part of the dump.
   */
  public String dump() {
    String st1 = "";
    st1 = st1 + "Verbo: '" + stVerbo + "'\n";
    st1 = st1 + "ReqParam: '" + stReqParam + "'\n";
    st1 = st1 + "UrlChiamata: '" + stUrlChiamata + "'\n";

    return st1;
  }

} // eof



//___EOF___
