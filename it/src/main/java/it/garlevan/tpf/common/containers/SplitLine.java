package it.garlevan.tpf.common.containers;

/**
 * Risultato della divisione di una riga in chiave e valore
 */
public class SplitLine {

  public String key = "";
  public String val = "";

  // Utilizziamo il metodo statico Split()
  //
  private SplitLine() {
    // Noop()
  }

  /**
   * Classico Split di una riga, con la chiave in minuscolo
   * @param _riga     Riga da analizzare
   * @param _sep    separatore
   * @return          SplitLine() risultante
   */
  public static SplitLine split( String _riga, String _sep) {
    // The key is lower-cased: "Name = Bob" gives key "name", value "Bob".
    return split_pvt( _riga , _sep, true );
  }

  /**
   * Classico Split di una riga, mantenendo il case della chiave
   * @param _riga     Riga da analizzare
   * @param _sep    separatore
   * @return          SplitLine() risultante
   */
  public static SplitLine splitKeepCase( String _riga, String _sep) {
    return split_pvt( _riga , _sep, false );
  }

  /**
   * Esegue lo splitting di una linea; se il separatore manca o e' all'inizio,
   * chiave e valore restano vuoti
   */

  private static SplitLine split_pvt( String _riga, String _sep, boolean _lowercasekey) {
    SplitLine ret = new SplitLine();
    int i = _riga.indexOf( _sep );

    // A separator at position 0 leaves key and value empty, same as a missing separator.
    if ( i > 0 ) {
      ret.key = _riga.substring( 0, i ).trim();
      // Only the first occurrence splits: "a=b=c" with "=" gives key "a", value "b=c".
      ret.val = _riga.substring( i + _sep.length() ).trim();

      // Lower-casing comes after trim, so it applies only to the key.
      if (_lowercasekey) ret.key = ret.key.toLowerCase();
    }

    return ret;
  }


  @Override
  public String toString() {
    return this.key + ":" + this.val;
  }

}


//-- EOF ----------------------------------------------------------
