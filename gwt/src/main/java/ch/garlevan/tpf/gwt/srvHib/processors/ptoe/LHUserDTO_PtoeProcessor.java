/*
 * Serves the admin user editor: searches, pages, creates, updates and deletes LHUser rows, and
 * keeps the stored password columns in step with a password typed in the editor. Searches join
 * each user to its class so the class name can be matched, and fetchData adds ordering and paging
 * to that criteria. A commit runs LogOn's password clause, validates the DTO, checks login
 * uniqueness and saves the user through Hibernate, then, if a password was given, writes password,
 * salt and version with a plain SQL UPDATE on the session's JDBC connection.
 */
package ch.garlevan.tpf.gwt.srvHib.processors.ptoe;

import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.containers.dto.LHClassDTO;
import ch.garlevan.tpf.gwt.shared.containers.dto.LHUserDTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srv.tools.Tools;
import ch.garlevan.tpf.gwt.srvHib.HibernateUtil;
import ch.garlevan.tpf.gwt.srvHib.containers.LHClass;
import ch.garlevan.tpf.gwt.srvHib.containers.LHUser;
import ch.garlevan.tpf.gwt.srvHib.processors.PtOE_Hibernate_BaseProcessor;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.transaction.user.LogOn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Processor to handle the operations against the DB for UserEditor
 */
public class LHUserDTO_PtoeProcessor
  extends PtOE_Hibernate_BaseProcessor
{
  //////////////////////////////////////////////////////
  // Parameters used by the base class
  //////////////////////////////////////////////////////

  @Override
  public SessionFactory getSessionFactory() {
    return HibernateUtil.getSessionFactory();
  }

  /**
   * "cls.nome_classe" relies on the "cls" alias created in getFilteringCriteria.
   */
  static List<String> searchBy = Arrays.asList(
      new String[] {
        "login",
        "password",
        "real_name",
        "email",
        "cls.nome_classe",
        "chiavi_utente",
        "commento",
        "token"
      }
  );

  @Override
  public void assertSecurityContext(ControllerType controller) throws Exception {
    doAssertSecurityKey(controller, "ADMIN");
  }

  @Override
  public Criteria getFilteringCriteria(String query)
      throws HibernateException
  {
    Criteria criteria = hibSess.createCriteria(LHUser.class);
    // createAlias uses an inner join by default, so users without a class are left out of both the
    // search results and the row count.
    criteria.createAlias("classe", "cls");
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
    // Sort "login-" gives descending login; start 0 with num 25 gives the first 25 matching users.
    criteria.addOrder( getOrder(sort) );
    criteria.setFirstResult(start);
    criteria.setMaxResults(num);
    List<LHUser> lRes = criteria.list();
    for (LHUser u : lRes) {
      out.add( u.asDTO() );
    }

    return out;
  }

  @Override
  public void commitRecord(DTO record)
      throws TpfGwtException
  {
    LHUserDTO user = (LHUserDTO) record;
    // Order matters: any exception from the password clause stops the commit before anything is
    // saved, realCommit then stores the user, and only afterwards are the password columns written
    // by user id on a row that now exists.
    checkPasswordLevels(user);
    realCommit( (LHUserDTO) record );
    setPasswordInformation(user);
  }

  @Override
  public void deleteRecord(DTO record)
      throws TpfGwtException
  {
    realDelete( (LHUserDTO) record);
  }

  //////////////////////////////////////////////////////
  // Specific handling of the Hibernate queries
  //////////////////////////////////////////////////////

  /**
   * Commit the given DTO as a LHUser object to the DB
   * @param dto
   */
  private void realCommit( LHUserDTO dto ) throws TpfGwtException {

    // validate the DTO
    if ( dto.validate().length() > 0) {
      throw TpfGwtException.raise(SvcStatus.ALERT, "Error: " + dto.validate(), "");
    }

    // assert that the username is unique
    checkThatUsernameDoesNotExist(dto);

    // Uniqueness is checked first because fetchLHUser saves a new user row at once when the DTO
    // has no user_id.
    LHUser object = fetchLHUser(dto);

    // Update the object and save it
    object.fromDTO(dto);
    // A missing class reference or an id of zero or less yields a newly saved LHClass, see
    // fetchClass below.
    object.setClasse( fetchClass( dto.getClasse() ) );
    // Inherited LUser overload: the audit columns get the logged-in editor's LHUser, or null when
    // its user id is not positive.
    object.upgradeSysCols( fetchClass( resourceConsole.getLUser() ) );
    hibSess.save( object );
  }

  private void checkPasswordLevels( LHUserDTO user ) {
    LogOn obLogon = Tools.buildLogOn(resourceConsole);
    obLogon.updateClause(user.getPassword());
  }

  private void setPasswordInformation(LHUserDTO user) {

    // An empty password string skips this whole step.
    if (user.getPassword().length()>0) {

      // Yes: we have a new password stored in the user.
      // We must also ensure that we are using the right psalt. We can look up for the user_id.

      if (user.getUser_id()==null) {
        // good luck, we can search for it
        String query = "SELECT user_id FROM arch_users WHERE login = " + SQL.qq(user.getLogin());
        try {
          // A new user arrives without user_id, so it is read back from arch_users by login, which
          // the uniqueness check kept distinct from other rows.
          user.setUser_id( SQL.selectInt( hibSess.connection(), query ) );
        } catch (TechException ex) {
          // A failed lookup is logged as SEVERE and rethrown unchecked, aborting the commit.
          Logger.getLogger(LHUserDTO_PtoeProcessor.class.getName()).log(Level.SEVERE, null, ex);
          throw new IllegalStateException(ex);
        }
      }

      LogOn obLogon = Tools.buildLogOn(resourceConsole);
      LogOn.UpdateInsertPasswordSql updateClause = obLogon.updateClause(user.getPassword());
      // Single quotes are removed from each value of the clause before it is copied into the DTO,
      // and the version string is turned into an int by U.cint.
      user.setPassword(  updateClause.password.replace("'", "")  );
      user.setPsalt(     updateClause.psalt.replace("'", "")     );
      user.setPversion( U.cint( updateClause.pversion.replace("'", "") ) );

      String query = "UPDATE arch_users SET ";
      // updateValsSql supplies the SET assignments, restricted to this user's id.
      query = Str.str(query,
          updateClause.updateValsSql(),
          " WHERE user_id = ", SQL.qq( "" + user.getUser_id() ) );

      try {
        SQL.execSql( hibSess.connection(), query );
      } catch (TechException ex) {
        Logger.getLogger(LHUserDTO_PtoeProcessor.class.getName()).log(Level.SEVERE, null, ex);
        throw new IllegalStateException(ex);
      }

    }
  }

  /**
   * Fetch the LHUser with the given key, or create a new one
   * @param dto
   */
  private LHUser fetchLHUser(LHUserDTO dto) throws HibernateException {
    LHUser object = new LHUser();
    // With a user_id the existing row is loaded and the freshly constructed LHUser is dropped;
    // without one the new user gets its class and login and is saved immediately.
    if (dto.getUser_id() != null) {
      object = (LHUser) hibSess.get( LHUser.class, dto.getUser_id() );
    } else {
      LHClass cl = fetchClass( dto.getClasse() );
      object.setClasse(cl);
      object.setLogin( dto.getLogin() );
      hibSess.save( object );
    }
    return object;
  }

  /**
   * Delete the object with the given key
   * @param dto
   */
  private void realDelete( LHUserDTO dto ) throws TpfGwtException {
    try {
      LHUser object = fetchLHUser(dto);
      hibSess.delete( object );
      // Flushing runs the DELETE now so a constraint violation is caught here and reported as
      // ERROR_CONSTRAINT.
      hibSess.flush();
    } catch (ConstraintViolationException e) {
      throw TpfGwtException.raise( SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(e) );
    }
  }

  /**
   * Create the LHClass, eventually fetching it by ID.
   * The class is created/attached to the hibernate session.
   * @param dto
   * @return
   */
  private LHClass fetchClass( LHClassDTO dto ) {

    // An id of zero or less also counts as no class here, so class id 0 from the editor produces a
    // new LHClass saved to the session.
    if (
        dto == null
        ||
        dto.getId_classe() == null
        ||
        dto.getId_classe().intValue() <= 0
        )
    {
      LHClass object = new LHClass();
      hibSess.save( object );
      return object;
    } else {
      return (LHClass) hibSess.get(LHClass.class, dto.getId_classe().intValue() );
    }
  }

  /**
   * A user must have an unique login
   * @param dto
   * @throws TpfGwtException
   */
  private void checkThatUsernameDoesNotExist( LHUserDTO dto )
      throws TpfGwtException
  {
    Criteria criteria = hibSess.createCriteria(LHUser.class);
    criteria.add(Restrictions.eq("login", dto.getLogin()));
    if ( dto.getUser_id() != null) {
      // Excluding the user's own id lets an unchanged login be saved again; a new user must not
      // share its login with any existing row.
      criteria.add(Restrictions.ne("user_id", dto.getUser_id()));
    }
    List<LHUser> lRes = criteria.list();

    if ( lRes.size() > 0) {
      throw TpfGwtException.raise(SvcStatus.ALERT, "The username '" + dto.getLogin() + "' is already present.", "");
    }

  }

}
