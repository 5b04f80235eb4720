package ch.garlevan.tpf.gwt.srvHib.processors;

import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.srv.servlets.TpfGwtProcessor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * This basic class contains handling of HSQL and connections.
 *
 */
public abstract class Hibernate_BaseProcessor
  extends TpfGwtProcessor
{

  /**
   * Helper for hibernate: do not use statics to avoid context issues
   */
  public SessionFactory    sf        = null;
  public Session           hibSess   = null;
  public Transaction       tx        = null;

  /**
   * Return the built session factory
   */
  public abstract SessionFactory getSessionFactory();

  /**
   * Generic initialization for session & Co
   * @throws TpfGwtException
   */
  @Override
  public void onProcessorInit() throws TpfGwtException {
    // init the hibernate core with a connection
    sf       = getSessionFactory();
    hibSess  = sf.openSession( resourceConsole.dbConnection );
    tx       = hibSess.beginTransaction();
  }

  /**
   * Generic commit/rollback.
   * @param withRollback
   */
  @Override
  public void onProcessorDispose(boolean withRollback) {
    // Not initialized (the controller failed before setResourceConsole): nothing to close.
    if (tx == null) return;

    if (withRollback == false) tx.commit();
      else tx.rollback();

    // close hibernate; the factory is shared, so it stays open
    hibSess.close();
  }
}
