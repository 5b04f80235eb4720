/*
 * Serves the admin editor for user classes (LHClass rows): searching, paging, saving and deleting
 * them through the Hibernate session held by the base processor. getFilteringCriteria builds the
 * shared search, which fetchData extends with order and paging and the inherited count method
 * turns into a row count. Saves reject a class name already used by another row, and both saves
 * and deletes then queue a class-sync message for the client's class combos.
 */
package ch.garlevan.tpf.gwt.srvHib.processors.ptoe;

import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.containers.dto.LHClassDTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.ptoe.LHUserDTO_SyncClassesMsg;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srvHib.HibernateUtil;
import ch.garlevan.tpf.gwt.srvHib.containers.LHClass;
import ch.garlevan.tpf.gwt.srvHib.processors.PtOE_Hibernate_BaseProcessor;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

public class LHClassDTO_PtoeProcessor
  extends PtOE_Hibernate_BaseProcessor
{
  //////////////////////////////////////////////////////
  // Parameters used by the base class
  //////////////////////////////////////////////////////

  static List<String> searchBy = Arrays.asList(
      new String[] {
        "nome_classe",
        "des_classe",
        "chiavi",
      }
  );


  @Override
  public void assertSecurityContext(ControllerType controller) throws Exception {
    // Access is tied to the ADMIN security key through the inherited doAssertSecurityKey.
    doAssertSecurityKey(controller, "ADMIN");
  }

  @Override
  public SessionFactory getSessionFactory() {
    return HibernateUtil.getSessionFactory();
  }

  @Override
  public Criteria getFilteringCriteria(String query)
    throws HibernateException
  {
    Criteria criteria = hibSess.createCriteria(LHClass.class);
    // An empty query adds no restriction, so every LHClass matches; otherwise each field in
    // searchBy is OR-ed with a case-insensitive substring match, e.g. query "adm" keeps classes
    // whose nome_classe, des_classe or chiavi contains "adm" in any case.
    if (query.length()>0) {
      Disjunction dj = Restrictions.disjunction();
      for (String field : searchBy) {
        dj.add( Restrictions.ilike( field, "%" + query + "%") );
      }
      criteria.add(dj);
    }

    return criteria;
  }

  @Override
  public List<DTO> fetchData(String query, String sort, int start, int num)
    throws TpfGwtException
  {
    List<DTO> out = new ArrayList<DTO>();

    Criteria criteria = getFilteringCriteria(query);
    // getOrder maps the sort code: "nome_classe-" sorts descending, "nome_classe+" or
    // "nome_classe" ascending, and an empty code falls back to the property id.
    criteria.addOrder( getOrder(sort) );
    // Paging: start 20 with num 10 returns the 21st to 30th matching rows in that order.
    criteria.setFirstResult(start);
    criteria.setMaxResults(num);
    List<LHClass> lRes = criteria.list();
    for (LHClass u : lRes) {
      out.add( u.asDTO() );
    }

    return out;
  }

  @Override
  public void commitRecord(DTO record)
    throws TpfGwtException
  {
    realCommit( (LHClassDTO) record );
  }

  @Override
  public void deleteRecord(DTO record)
    throws TpfGwtException
  {
    try {
      realDelete( (LHClassDTO) record);
    } catch ( ConstraintViolationException e) {
      // A constraint failure from the delete becomes an ERROR_CONSTRAINT response carrying the
      // exception text.
      throw TpfGwtException.raise( SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(e) );
    }
  }

  //////////////////////////////////////////////////////
  // Specific handling of the Hibernate queries
  //////////////////////////////////////////////////////

  /**
   * Commit the given DTO as a LHClass object to the DB
   * @param dto
   */
  private void realCommit( LHClassDTO dto ) throws TpfGwtException {

    // validate returns an empty string when the DTO is acceptable; any text is sent back as an
    // ALERT and nothing is written.
    if ( dto.validate().length() > 0) {
      throw TpfGwtException.raise(SvcStatus.ALERT, "Error: " + dto.validate(), "");
    }

    // Check that the classname does not exists
    checkThatClassnameDoesNotExist(dto);

    // The name check runs before this call because fetchClass saves a new LHClass immediately when
    // the DTO has no id.
    LHClass object = fetchClass( dto );

    // Update the object
    object.fromDTO( dto );
    // This is the inherited LUser overload of fetchClass, so the audit columns get the logged-in
    // editor's LHUser, or null when its user id is not positive.
    object.upgradeSysCols( fetchClass( resourceConsole.getLUser() ) );

    syncClientCombos();
  }

  /**
   * Delete the object with the given key
   * @param dto
   */
  private void realDelete( LHClassDTO dto ) {
    LHClass object = fetchClass(dto);
    hibSess.delete( object );
    // Flushing forces the DELETE to run now, so a constraint violation surfaces inside
    // deleteRecord's try block.
    hibSess.flush();
    syncClientCombos();
  }

  /**
   * Request to sync the client combos accross the different panels using the blob
   */
  private void syncClientCombos() {
    // The sync message is addressed to the panel that sent the current request, marked REPROCESS
    // and queued as an extra response next to the main one.
    TpfMsg updatCombo = LHUserDTO_SyncClassesMsg.builder( getRequest().toPanel);
    updatCombo.responseStatus = SvcStatus.REPROCESS;
    addAdditionalResponse(updatCombo);
  }

  /**
   * Create the LHClass, eventually fetching it by ID.
   * The class is created/attached to the hibernate session.
   * @param dto
   * @return
   */
  private LHClass fetchClass( LHClassDTO dto ) {

    // A null DTO or one without id_classe means a new class, saved to the session right away so it
    // is attached before fromDTO fills it; otherwise the existing row is loaded by id.
    if (
        dto == null
          ||
          dto.getId_classe() == null
      )
    {
      LHClass object = new LHClass();
      hibSess.save( object );
      return object;
    } else {
      return (LHClass) hibSess.get(LHClass.class, dto.getId_classe() );
    }
  }

  /**
   * A user class must have an unique name
   * @param dto
   * @throws TpfGwtException
   */
  private void checkThatClassnameDoesNotExist( LHClassDTO dto )
    throws TpfGwtException
  {
    Criteria criteria = hibSess.createCriteria(LHClass.class);
    criteria.add(Restrictions.eq("nome_classe", dto.getNome_classe()));
    if ( dto.getId_classe() != null) {
      // Excluding the record's own id lets a class be saved again under its unchanged name:
      // editing class 5 named "staff" finds only row 5, which is filtered out, so no alert.
      criteria.add(Restrictions.ne("id_classe", dto.getId_classe()));
    }
    List<LHClass> lRes = criteria.list();

    if ( lRes.size() > 0) {
      throw TpfGwtException.raise(SvcStatus.ALERT, "The class '" + dto.getNome_classe() + "' is already present.", "");
    }

  }

}
