package it.garlevan.tpf.transaction.cs.pvt;

import it.garlevan.tpf.transaction.cs.pub.LicEntry;

/**
 * License encoding functions, meant to be customised.
 */
public class LicenseEncoder {

  /**
   * Get the key to sign the license.
   *
   * @return The byte array containing the key.
   */
  public byte[] getPvt()  {

    // Placeholder key
    return new byte[]{1};

  }




  /**
   * Set by setLicenseEntry; stays null until then.
   */
  LicEntry license = null ;

  /**
   * Supply the new license to your encoding class
   *
   * @param lic a LicEntry instance
   */
  public void setLicenseEntry( LicEntry lic ) {
    this.license = lic;
  }

  /**
   * Encodes the current license into the string to be signed.
   *
   * @return the string containing the whole license that need to be signed.
   */
  public String encode() {

    // Always returns the fixed string "--none--", whatever licence has been set.
    return "--none--";

  }


  /**
   * Signs the result of the encoding.
   *
   * @param sourceId The generated source id string
   * @return The license signature
   */
  public String sign(String sourceId) {
    // Ignores sourceId and always returns "--none--".
    return "--none--";
  }





}
