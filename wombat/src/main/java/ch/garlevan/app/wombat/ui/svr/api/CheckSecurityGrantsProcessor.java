/*
 * Checks that the logged-in user holds every security key named in the request. It throws a
 * LOGIN_ERROR exception at the first missing key, and otherwise marks the request OK and returns
 * it as the response.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.CheckSecurityGrantsMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.common.containers.LUser;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSecurityGrantsProcessor extends WombatHibernateProcessor {

    public static final Logger local_logger = LoggerFactory.getLogger(CheckSecurityGrantsProcessor.class);

    CheckSecurityGrantsMsg request = null;
	/**
	 * getResponseMessages appends the request on every call, so calling it twice returns the
	 * request twice.
	 */
	List<TpfMsg> response = new ArrayList<>();
	
	@Override
	public ProcessorNeeds getNeeds() {
		ProcessorNeeds pn = ProcessorNeeds.buildDefault();
		pn.requiresUserSession = true;
		pn.userMustBeloggedIn = true;
		pn.requiresDbConnection = true;
		return pn;
	}
	
	@Override
	public List<TpfMsg> getResponseMessages() {
		response.add(request); 
		return response; 
	}

	@Override
	public void setMessage(TpfMsg msg) {
		request = (CheckSecurityGrantsMsg) msg;
	}

	@Override
	public void process() throws TpfGwtException {
		LUser u = resourceConsole.getLUser(); 
		// An empty key list passes with no check at all.
		for (String key : request.lKeysToCheck) {
			if (!u.hasKey(key)) {
				local_logger.error("User " + u.getLogin() + " does not hold key '" + key + "'");
				// The client only gets a generic message; the login and the missing key go to the
				// server log only.
				throw TpfGwtException.raise(SvcStatus.LOGIN_ERROR, "User key security violation.", "Please check the server logs for details");
			}
		}
		
		request.responseMessage = "";
		request.responseStatus = SvcStatus.OK;
	}
	
}
