package ch.garlevan.tpf.dbcreator.dbtest;

import javax.servlet.ServletContext;

/**
 * Classe modello per i test del database.
 * 
 */
public abstract class BaseDbTester {
  
  /**
   * Possible outcomes of runCheck on the database.
   */
  public enum Results {
    /** Non riesco ad entrare nel database */
    NO_DB,
    /** Non torna la versione del database */
    DB_NEEDS_UPGRADE,
    /** Devo autenticare la licenza se necessario */
    APPROVE_LICENSE,
    /** Tutto ok! */
    OK
  }
  
  public abstract Results runCheck(ServletContext ctx);
  
  public abstract int getCurrentDbVersion();

  public abstract void approveLicense(ServletContext ctx);
  

}
