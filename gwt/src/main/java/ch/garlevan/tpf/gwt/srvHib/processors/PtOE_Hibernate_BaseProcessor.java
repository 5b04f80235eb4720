package ch.garlevan.tpf.gwt.srvHib.processors;

import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.processors.PTEditor.PtObjectEditorAbstractProcessor;
import ch.garlevan.tpf.gwt.srvHib.containers.LHUser;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * This basic class contains handling of HSQL and connections.
 *
 */
public abstract class PtOE_Hibernate_BaseProcessor
  extends PtObjectEditorAbstractProcessor
{

  /**
   * Grant this rights by default. You can overwrite this in your specific
   * processors.
   * @return
   */
  @Override
  public ProcessorNeeds getNeeds() {
    return ProcessorNeeds.buildLoggedOn();
  }

  /**
   * Commit a record to the DB.
   * @param record
   * @throws ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException
   */
  @Override
  public void commitRecord(DTO record) throws TpfGwtException {
    // You must implement this in your subclass
    throw new UnsupportedOperationException("Please implement me");
  }

  /**
   * Delete a record from the DB.
   * @param record
   * @throws ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException
   */
  @Override
  public void deleteRecord(DTO record) throws TpfGwtException {
    // You must implement this in your subclass
    throw new UnsupportedOperationException("Please implement me");
  }

  /**
   * Return how many records we have, matching the filter.
   *
   * @param query
   * @return
   * @throws TpfGwtException
   */
  @Override
  public int getApproxRecordCount(String query, String sort)
    throws TpfGwtException
  {
    Criteria criteria = getFilteringCriteria( query );
    criteria.setProjection( Projections.rowCount());
    Number count = (Number) criteria.uniqueResult();

    if (count==null) {
      return 0;
    } else {
      return count.intValue();
    }
  }

  /**
   * Return a criteria matching teh given filtering criteria.
   * This base class, throws an UnsupportedOperationException
   */
  public Criteria getFilteringCriteria(String query) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Return a list of results matching the given filtering, ordered
   * as instructed, and considering a page of output (results start and size).
   *
   * @param query
   * @param start
   * @param num
   * @return
   * @throws TpfGwtException
   */
  @Override
  public List<DTO> fetchData(String query, String sort, int start, int num)
    throws TpfGwtException
  {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Return a hibernate order object, which can be asce or desc
   * depending on the simple code (the sort string).
   * A sort string without direction suffix is ordered ascending.
   * An empty sort string orders by the identifier.
   * @param in
   * @return
   */
  public Order getOrder( String in ) {
    if ( in.endsWith("+") ) {
      String stField = in.substring(0, in.length()-1);
      return Order.asc( stField );
    } else if ( in.endsWith("-") ) {
      String stField = in.substring(0, in.length()-1);
      return Order.desc( stField );
    } else if ( in.length() > 0 ) {
      return Order.asc( in );
    } else {
      return Order.asc( "id" );
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////
  // Helpers

  /**
   * Create a LHUser, fetched from the LUser. Used to get the LHUser connected to
   * the session's LUser
   *
   * @param oU
   * @return
   */
  public LHUser fetchClass(LUser oU)  {
    int userId = U.cint(oU.getUserId());
    if (userId>0) {
      return (LHUser) hibSess.get(LHUser.class, userId);
    }
    return null;
  }
}
