package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.U;

import java.io.Serializable;

/**
 * Each layer that create service can retain some message(s) to be sent back to the user of the
 * service.
 */
public class LErrors implements Serializable {
  /**
   * An empty or all-blank message means no error.
   */
  String stErrore = "";
  String stCurrentUserLicence = null; 
  String stPlexId = "";

  public void setError(String aErrore) {
    stErrore = aErrore;
  }

  public void setCurrentUserLicence(String stCurrentUserLicence) {
    this.stCurrentUserLicence = stCurrentUserLicence;
  }

  public void setCurrentPlexId(String stPlexId) {
    this.stPlexId = stPlexId;
  }
  
  public boolean hasErrors() {
    return stErrore.trim().length() > 0;
  }

  public String getError() {
    // Double quotes become single quotes and newlines become " - ", so the message fits on one
    // line inside a quoted string.
    return U.subst(U.subst(stErrore, "\"", "'"), "\n", " - ");
  }
  
  /**
   * Returns the ID of the currently logged user.
   * @return the user identification.
   */
  public String getCurrentUserLicence() {
    if ( stCurrentUserLicence == null ) {
      return "-nullLicence-";
    } else {
      return stCurrentUserLicence;
    }
  }
  
  public String getPlexId() {
    return stPlexId;
  }
}
