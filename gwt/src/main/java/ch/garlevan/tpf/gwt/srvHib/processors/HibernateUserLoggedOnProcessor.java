package ch.garlevan.tpf.gwt.srvHib.processors;

import ch.garlevan.tpf.gwt.shared.exceptions.LoginError;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.UserLoggedOnMsg;
import ch.garlevan.tpf.gwt.shared.syslog.SyslogCodes;
import ch.garlevan.tpf.gwt.srv.containers.LUserToGwt;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srvHib.HibernateUtil;
import ch.garlevan.tpf.gwt.srvHib.containers.LHSysLog;
import ch.garlevan.tpf.gwt.srvHib.containers.LHUser;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.LogonException;
import it.garlevan.tpf.transaction.user.LogOff;
import it.garlevan.tpf.transaction.user.LogOn;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

/**
 * Process the login or logoff of a user, managing the session
 * and dealing with a version of the password stored on the server.
 *
 */
@Deprecated
public class HibernateUserLoggedOnProcessor extends Hibernate_BaseProcessor {

  UserLoggedOnMsg request = null;

  @Override
  public SessionFactory getSessionFactory() {
    return HibernateUtil.getSessionFactory();
  }

  /**
   * This processor does not require any context
   * security: the context is offered by the logging
   * mechanism.
   *
   * @param controller
   * @throws Exception
   */
  @Override
  public void assertSecurityContext( ControllerType controller) throws Exception {
    // Do nothing!
  }

  @Override
  public ProcessorNeeds getNeeds() {
    return ProcessorNeeds.buildDefault();
  }

  @Override
  public List<TpfMsg> getResponseMessages() {
    return msgAsList(request);
  }

  /**
   * Process the login of the user
   * @param login
   * @param passw
   * @throws LoginError
   */
  public void processLogin( String login, String passw)
      throws LoginError
  {
    LUser oU = null;

    try {
      oU = logOn( login, passw );
      trackLogon(oU, login)  ;
    } catch (LogonException e) {
      trackLogonError( resourceConsole.getLUser(),  login, e.toString());

      // to return a specific error, change it here.
      throw new LoginError();
    } catch (HibernateException e) {
      throw new LoginError();
    }

    // Seems ok: set the Tpf LUser and return the
    // gwt's user container
    // in a new session, which keeps the old one's context and locale
    resourceConsole.renewSession();
    resourceConsole.httpSession.setAttribute("TPF_USER", oU);
    request.user = LUserToGwt.toGwt(oU);
  }

  /**
   * Process the logoff of the user
   */
  public void processLogoff()  {

    LogOff obLogoff = new LogOff();
    LUser oU_old = resourceConsole.getLUser();

    obLogoff.logOff( resourceConsole.httpRequest );
    trackLogoff( oU_old, "-" );

    // In case LogOff does not manage it, which
    // can be the case, just destroy the session
    // without telling anything to the client.
    // So the client an send a new login
    resourceConsole.httpSession.invalidate();
  }

  ////////////////////////////////////////////////////////
  // This section contains the aspects of the request (in case needed)

  @Override
  public void setMessage(TpfMsg svcRequest) {
    request = (UserLoggedOnMsg) svcRequest;
  }

  @Override
  public void process() throws TpfGwtException {

    if ( request.user != null) {
      String login = request.user.stLogin;
      String passw = request.user.stPassword;
      processLogin( login, passw );
    } else {
      processLogoff();
    }

    // Ok, everything done.
    // Tell it to the client
    request.responseMessage = "OK";
    request.responseStatus  = SvcStatus.OK;
  }

  /////////////////////////////////////////////////////////////////////
  // OLD

  /**
   * Logon the user. Return the found user or throw
   * a custom exception.
   * @param stNome
   * @param stPassword
   * @return  the logged on user
   * @throws LogonException
   * @throws HibernateException
   */
  public LUser logOn(String stNome, String stPassword)
    throws LogonException, HibernateException
  {
    stNome      = stNome.trim();
    stPassword  = stPassword.trim();

    Criteria criteria = hibSess.createCriteria(LHUser.class);
    criteria.add(Restrictions.eq("login", stNome));
    List<LHUser> res = criteria.list();

    if ( res.isEmpty()) {
      throw new LogonException("User not found");
    } else if (res.size() > 1) {
      throw new LogonException("Too many instances for user ");
    } else {
      // one is fine
      LHUser oHU = res.get(0);
      if (oHU.getAbilitato()==0) throw new LogonException("Login disabled");

      // Check password at its level, as LogOn does
      if (new LogOn(null).checkPasswordFromDb(oHU.getPassword(), oHU.getPversion(), oHU.getPsalt(), stPassword)
          != LogOn.PasswdCheck.OK) throw new LogonException("Wrong password");

      // all ok, track logon
      oHU.trackLogon();

      // return a user filled with stuff
      return oHU.asLUser();
    }
  }

  /**
   * Set the logon action on the DB
   * @param oU
   * @param login
   */
  private void trackLogon( LUser oU, String login )  {
    logIt(oU, SyslogCodes.USER_LOGGED_ON, login, getIP(), null, null);
  }

  /**
   * Set the logoff action on the DB
   * @param oU
   */
  private void trackLogoff( LUser oU, String login ) {
    logIt(oU, SyslogCodes.USER_LOGGED_OFF, login, getIP(), null, null);
  }

  /**
   * Logon error (could be wrong user or wrong password)
   * @param oU
   * @param wrongLogin
   * @param error
   */
  private void trackLogonError(LUser oU, String wrongLogin, String error) {
    logIt(oU, 1002, wrongLogin, getIP(), error, null);
  }

  /**
   * Write an entry in the system log.
   *
   * @param oU
   * @param action
   * @param t1
   * @param t2
   * @param t3
   * @param t4
   */
  private void logIt(LUser oU, int action, String t1, String t2, String t3, String t4) {

    LHUser oHU = null;
    if ( oU != null) {
      int userId = U.cint(oU.getUserId());
      if ( userId>0 ) oHU = (LHUser) hibSess.get(LHUser.class, userId);
    }

    LHSysLog log = new LHSysLog();
    log.setAction(action);
    log.setText1(t1);
    log.setText2(t2);
    log.setText3(t3);
    log.setText4(t4);
    log.setSession( getSession() );
    log.setSys_dt_creazione( new Date() );
    log.setSys_user_creazione( oHU );
    logger.warning( log.toString() );

    hibSess.save( log );
  }

  /**
   * Return the current session value
   * @return
   */
  private String getSession() {
    HttpSession sessionObj = resourceConsole.httpRequest.getSession();
    if ( sessionObj == null) return "-";
    else return sessionObj.getId();
  }
  /**
   * Return the IP of the request
   * @return
   */
  private String getIP() {
    return resourceConsole.httpRequest.getRemoteHost();
  }

}
