package it.garlevan.tpf.common.containers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Incapsula la struttura con il verbo.
 * Attenzione, gli accessi alle destinazioni sono sempre in minuscolo!
 */

public class LVerb implements Serializable {

  // verbo da chiamare nel Main(), standard ( mai null )
  //
  String stMyName = "";

  // indica se questo verbo e' il verbo che viene chiamato quando
  // una transazione ( il ctx ) viene iniziata.
  //
  boolean boVerboAvvio = true;

  // questo e' il controllo richiesta da confrontare nei resume inviati
  // da questa pagina.
  //
  String stChiaveRichiesta = "";

  // indica se l'elenco delle pagine in destinazione (hmDestinazione) va rispettato
  // oppure va tutto girato alla tpf_indietro.jsp .
  //
  boolean boEffettuaForward = false;

  // questa e' la pagina che viene utilizzata in caso di errore sul
  // valore di una chiamata di pagina.
  //
  String stDefaultPreviousPage = "";

  // array dei prefissi delle variabili da pulire dopo una
  // composizione input con questo verbo
  //
  List<String> arDaPulire = new ArrayList<String>();

  // Prefissi delle variabili accettate in input, oltre a TPF_XPAR1 e TPF_VERBO.
  //
  List<String> arDaAccettare = new ArrayList<String>();

  // questo array contiene l'elenco delle classi che possono
  // utilizzare questo verbo
  //
  List<String> arMyClassi = new ArrayList<String>();

  // mappa con la pagina di destinazione per ogni possibile
  // key; la ricerca avviene con la chiave in minuscolo
  //
  Map<String, String> hmMyDestinazione = new HashMap<String, String>();

  // indica se la page richiede la chiamata a ValorizzaContesto()
  // dopo il pre-exec.
  // Di default e' (false).
  //
  boolean boContextSetup = false;

  // Indica se il chiamante richiede una sessione attiva o meno.
  //
  boolean boRequiresSession = true;

  // Indica se il chiamante e' un webservice invece di una
  // pagina web in formato HTML.
  // Di default e' impostato a false
  //
  boolean boIsWebservice = false;

  // This property indicates if server must be able to address synchronization between multiple WS calls
  //
  boolean boIsSynchronized = true;

  public LVerb() {
  }

  public void setName( String value ) {
    stMyName = value;
  }

  /**
   * Replaces the list by reference; later addClasse calls change the caller's list.
   */
  public void setClassi( ArrayList value ) {
    arMyClassi = value;
  }

  /**
   * Keys are stored as given; getPaginaDestinazione looks up in lower case, so upper-case keys put
   * here are never found.
   */
  public void setDestinazione( HashMap value ) {
    hmMyDestinazione = value;
  }

  public void setEstVerboAvvio( boolean value ) {
    boVerboAvvio = value;
  }

  public void setChiaveRichiesta( String value ) {
    stChiaveRichiesta = value;
  }

  public void setRichiestaForward( boolean value ) {
    boEffettuaForward = value;
  }

  public void setDefaultPrevPage( String value ) {
    stDefaultPreviousPage = value;
  }

  public void setContextSetup( boolean value ) {
    boContextSetup = value;
  }

  public void setRequiresSession( boolean value ) {
    boRequiresSession = value;
  }

  public void setIsWebservice( boolean value ) {
    boIsWebservice = value;
  }

  public void setIsSynchronized( boolean value ) {
    boIsSynchronized = value;
  }

  public String getName() {
    return stMyName;
  }

  public List<String> getClassi() {
    return arMyClassi;
  }

  public Map<String, String> getDestinazione() {
    return hmMyDestinazione;
  }

  public boolean getEstVerboAvvio() {
    return boVerboAvvio;
  }

  public String getChiaveRichiesta() {
    return stChiaveRichiesta;
  }

  public boolean getEstForward() {
    return boEffettuaForward;
  }

  public String getDefaultPrevPage() {
    return stDefaultPreviousPage;
  }

  public boolean getContextSetp() {
    return boContextSetup;
  }

  public boolean getRequiresSession() {
    return boRequiresSession;
  }

  public boolean getIsWebservice() {
    return boIsWebservice;
  }

  public boolean getIsSynchronized() {
    return boIsSynchronized;
  }


  /**
   * The key is not lower-cased here, so callers must pass it in lower case for
   * getPaginaDestinazione to find it.
   */
  public void addDestinazione( String _key , String _dest ) {
    hmMyDestinazione.put( _key , _dest );
  }

  public void addClasse( String _classe ) {
    arMyClassi.add( _classe );
  }

  public void addDaPulire( String _prefisso ) {
    arDaPulire.add( _prefisso );
  }

  public void addDaAccettare( String _prefisso ) {
    arDaAccettare.add( _prefisso );
  }

  /**
   * Ritorna la pagina a cui saltare per risultato, o null se non definita
   */

  public String getPaginaDestinazione( String _key ) {
    // The key is lower-cased before lookup; a null key throws.
    String st1 = hmMyDestinazione.get( _key.toLowerCase() );
    if ( null == st1 ) return null;
    // A destination of blanks is treated as not defined.
    if ( st1.trim().length() == 0 ) return null;
    return st1;
  }


  /**
   * Ritorna l'array dei prefissi da pulire
   */

  public List<String> getListaPrefissiDaPulire() {
    return arDaPulire;
  }


  /**
   * Accetta TPF_XPAR1, TPF_VERBO e le variabili che iniziano con uno dei prefissi indicati
   */

  public boolean isValidInput( String _ch ) {

    // These two names are always accepted, even with no prefixes declared.
    if ( _ch.equals( "TPF_XPAR1" ) ) return true;
    if ( _ch.equals( "TPF_VERBO" ) ) return true;

    // Prefix match is case-sensitive; an empty prefix accepts every name.
    for ( int i = 0; i < arDaAccettare.size(); i++ ) {
      if ( _ch.startsWith( arDaAccettare.get( i ) ) ) return true;
    }

    return false;
  }


  @Override
  public String toString() {
    // The synchronization flag is left out of this output.
    return "LVerb{" +
            "stMyName='" + stMyName + '\'' +
            ", boVerboAvvio=" + boVerboAvvio +
            ", stChiaveRichiesta='" + stChiaveRichiesta + '\'' +
            ", boEffettuaForward=" + boEffettuaForward +
            ", stDefaultPreviousPage='" + stDefaultPreviousPage + '\'' +
            ", arDaPulire=" + arDaPulire +
            ", arDaAccettare=" + arDaAccettare +
            ", arMyClassi=" + arMyClassi +
            ", hmMyDestinazione=" + hmMyDestinazione +
            ", boContextSetup=" + boContextSetup +
            ", boRequiresSession=" + boRequiresSession +
            ", boIsWebservice=" + boIsWebservice +
            '}';
  }
}


//___EOF___
