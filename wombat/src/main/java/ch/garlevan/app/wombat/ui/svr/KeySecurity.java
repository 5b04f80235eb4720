package ch.garlevan.app.wombat.ui.svr;

import ch.garlevan.app.wombat.ui.shared.dto.BaseSysColsDTO;
import ch.garlevan.tpf.gwt.srv.servlets.ResourceConsole;
import ch.garlevan.tpf.gwt.srvHib.containers.LHUser;
import ch.garlevan.tpf.gwt.srvHib.containers.SysCols;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;

import java.util.ArrayList;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of basic functions to handle
 * the various security levels
 * 
 */
public class KeySecurity {

	public static final Logger local_logger = LoggerFactory.getLogger(KeySecurity.class);


	/**
	 * Return a criteria which will be used to filter an existing Criteria.
	 * The criteria checks that the ACTIVE keys for the current LUser are part of
	 * the security key set OR the user is the owner of the object.
	 *
	 * @param sess		The Hibernate Session
	 * @param resCons	The GWT Resource Console
	 * @return			The criteria to filter stuff based on security keys
	 */
	public static Criterion filterByCurrentUser(Session sess, ResourceConsole resCons) {
		return filterByCurrentUser("", sess, resCons);
	}


	/**
	 * Same as above, but you can specify the alias if you have a join
	 * @param alias
	 * @param sess
	 * @param resCons
	 * @return
	 */
	public static Criterion filterByCurrentUser(String alias, Session sess, ResourceConsole resCons) {

		// With no console or no logged-in user, the filter falls back to public rows only, those
		// with an empty securityKey.
		LUser u = null;
		if (resCons!=null) {
			u = resCons.getLUser();
		}

		if (u==null) {
			local_logger.error("The LUser appears to be null. Not good.");
			return Restrictions.eq(getFullPropertyName(alias, "securityKey"), "");
		}

		u.computaChiavi();
		ArrayList<String> secKeys = U.split(u.getSetOfActiveKeys(), " ");
		// The empty key stands for public rows, so every user sees them.
		secKeys.add("");	// Put an empty string as the "public" macro

		// If the user has no positive id, this is null and the owner half of the OR matches
		// nothing useful.
		LHUser uu = fetchLHUser(sess, u);

		return Restrictions.or(		// Keys or OWNER
				Restrictions.in(getFullPropertyName(alias, "securityKey"), secKeys),
				Restrictions.eq(getFullPropertyName(alias, "sys_user_creazione"), uu)
		);
	}


	/**
	 * Builds a full property name.
	 * 
	 * If the alias is EMPTY, performs no action.
	 * If the alias is FILLED, returns a string such as alias + "." + property.
	 * 
	 * @param alias
	 * @param property
	 * @return
	 */
	private static String getFullPropertyName(String alias, String property) {
		// A null alias throws here; callers pass "" when there is no alias.
		if (alias.length()==0) {
			return property;
		} else {
			return alias + "." + property;
		}
	}


	/**
	 * Loads the Hibernate user matching the given LUser, or null if it has no valid id.
	 * @param sess
	 * @param fromLUser
	 * @return
	 */
	public static LHUser fetchLHUser(Session sess, LUser fromLUser) {
		// Ids that do not convert to a positive number are treated as having no stored user.
		int uId = U.cint(fromLUser.getUserId());
		if (uId>0) {
			// Get the user and retain the handler
			return (LHUser) sess.get(LHUser.class, uId);
		} else {
			return null;
		}
	}


	/**
	 * Loads into a plain DTO (without a Hibernate Database dependency)
	 * the system columns from an HIB object
	 * @param hob
	 * @param dto
	 */
	public static void loadSysColsToDto(SysCols hob, BaseSysColsDTO dto) {
		dto.setSys_user_creazione(getName(hob.getSys_user_creazione()));
		dto.setSys_user_modifica(getName(hob.getSys_user_modifica()));
		dto.setSys_dt_creazione(getDate(hob.getSys_dt_creazione()));
		dto.setSys_dt_modifica(getDate(hob.getSys_dt_modifica()));
	}


	private static String getName(LHUser user) {
		if (user==null) {
			// "-" stands in for a missing creating or modifying user.
			return "-";
		} else {
			return user.getPrintableName();
		}
	}


	private static String getDate(Date date) {
		if (date == null) {
			return "";
		}
		return U.gtData("yyyy-MM-dd HH:mm:ss", date);
	}


}
