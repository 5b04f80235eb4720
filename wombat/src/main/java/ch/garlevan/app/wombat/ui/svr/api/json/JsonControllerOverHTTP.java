/*
 * Bridges plain HTTP API calls to a GarlevanGwtController. Request parameters and Basic
 * credentials become a message list of logon, optional grant check and action. process runs that
 * list in two passes, authentication first and then the rest, and turns the outcome into a JSON
 * envelope of Response subclasses. init must run before any processing, and every call ends by
 * invalidating the HTTP session, so no login carries over between calls.
 */
package ch.garlevan.app.wombat.ui.svr.api.json;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.app.wombat.ui.shared.msg.CheckSecurityGrantsMsg;
import ch.garlevan.app.wombat.ui.svr.api.AuthControllerOverHTTP;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.UserLoggedOnMsg;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srv.servlets.GarlevanGwtController;

import it.garlevan.tpf.U;
import it.garlevan.tpf.transaction.db.json.GarlevanJsonSerializer;
import it.garlevan.tpf.transaction.servlets.auth.HttpAuth;
import it.garlevan.tpf.transaction.servlets.auth.HttpCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonControllerOverHTTP {
	
	public static final Logger logger = LoggerFactory.getLogger(JsonControllerOverHTTP.class);
	
	GarlevanGwtController controller = null;


	public JsonControllerOverHTTP() {
	}
	
	/**
	 * Failures are only logged, so startup continues. The field is assigned before
	 * controller.init, so a failure there leaves it set.
	 */
	public void init(ServletConfig sc) {
		try {
			controller = new GarlevanGwtController();
			controller.init(sc);
		} catch(Throwable t) {
			logger.error("Init failed", t);
		}
	}
	
	/**
	 * Expects init to have created the controller.
	 */
	public void destroy () {
		controller.destroy();
	}
	
	
	public List<TpfMsg> checkLogin(HttpServletRequest request, BaseJsonAdaptor adaptor) {
		return checkLogin(request, adaptor, "");
	}
	
	public List<TpfMsg> checkLogin(HttpServletRequest request, BaseJsonAdaptor adaptor, String actionId) {
		List<TpfMsg> ret = new ArrayList<>();
		
		HttpCredentials cred = HttpAuth.getCredentials(request);
		
		String mode = TU.s(request.getParameter("mode"));
		String parentId = TU.s(request.getParameter("parent"));
		String rawData = TU.s(request.getParameter("data"));
		
		String from = TU.s(request.getParameter("from"));
		String items = TU.s(request.getParameter("items"));
		String query = TU.s(request.getParameter("query"));
		
		// Only Basic credentials with a non-empty login produce messages; otherwise the list comes
		// back empty.
		if (cred.type == HttpCredentials.AuthType.BASIC) {
			if (cred.login.length() > 0) {
				ret.add(UserLoggedOnMsg.doLogon("-", cred.login, cred.password));
				
				if (actionId.length() > 0) {
					ret.add(CheckSecurityGrantsMsg.build("API_CALL", actionId));
				}
				
				// Adaptor errors for a missing parent, bad JSON or an unknown mode propagate to
				// the caller as IllegalArgumentException.
				ret.add(adaptor.getActionMsg(mode, parentId, rawData, from, items, query));
			}
		}
		return ret;
	}
	
	public String process(HttpServletRequest request, List<TpfMsg> pippo, Class msgType) {
		
		long ini = System.currentTimeMillis();
		try {
			
				List<TpfMsg> auth = new ArrayList<>();
				List<TpfMsg> other = new ArrayList<> ();
				
				// Splitting keeps the caller's order within each group, so authentication always
				// runs before the action messages.
				for (TpfMsg m : pippo) {
					if ((m instanceof UserLoggedOnMsg) || (m instanceof CheckSecurityGrantsMsg)) {
						auth.add(m);
					} else {
						other.add(m);
					}
				}
				
				// So we have:
				// - the auth messages (logon + security grants check)
				// - The other (one or more) messages to be processed
				
				if (!auth.isEmpty()) {
					List<TpfMsg> ret = controller.runServices(auth, request, ControllerType.CONTROLLER_OVER_HTTP);
					for (TpfMsg m : ret) {
						// The first non-OK reply stops everything, so the action messages never
						// run for a failed logon or grant check.
						if (m.responseStatus != SvcStatus.OK) {
							return GarlevanJsonSerializer.toJson(Response.err(m.responseStatus, m.responseMessage, ini));
						}
					}
				}
				
				// Perform the other
				List<TpfMsg> ret = controller.runServices(other, request, ControllerType.CONTROLLER_OVER_HTTP);
				for (TpfMsg m : ret) {
					if (m.responseStatus != SvcStatus.OK) {
						return GarlevanJsonSerializer.toJson(Response.err(m.responseStatus, m.responseMessage, ini));
					}
				}
				
				// So the results are good
				// Returning them 
				for (TpfMsg resp : ret) {
					// The first matching reply wins. Editor messages are tested before msgType, so
					// with the default msgType both branches pick the same reply.
					if (resp instanceof PtObjectEditorMsg) {
						return GarlevanJsonSerializer.toJson(ResponsePTOE.ok((PtObjectEditorMsg)resp, ini));
					} else
					
					if (msgType.isInstance(resp)) {
						return GarlevanJsonSerializer.toJson(ResponseMsg.ok(resp, ini));
					}
				}
				
				// With no match, the raw reply list is serialized without an envelope.
				return GarlevanJsonSerializer.toJson(ret);
			} catch(Throwable t) {
			// Errors reach the client as plain exception text, not JSON.
			return U.stringifyException(t);
		} finally {
			// Cleanup
			HttpSession hs = request.getSession(false);
			// getSession(false) creates nothing, so only a session opened during this call is
			// discarded.
			if (hs != null) {
				hs.invalidate();
			}
		}
		
	}
	
	
	public String process(HttpServletRequest request, List<TpfMsg> msgs) {
		return process(request, msgs, PtObjectEditorMsg.class);
	}
	
	
	/**
	 * Builds the same list shape as checkLogin but with a prebuilt input message. Unlike the CORS
	 * variant below, it sets no CORS headers and does not answer OPTIONS separately.
	 */
	public void processMessage(HttpServletRequest req, HttpServletResponse resp, TpfMsg input, Class out, String auth) throws IOException {
		List<TpfMsg> pippo = new ArrayList<>();
		HttpCredentials cred = HttpAuth.getCredentials(req);
		if (cred.type == HttpCredentials.AuthType.BASIC) {
			if (cred.login.length() > 0) {
				pippo.add(UserLoggedOnMsg.doLogon("-", cred.login, cred.password));
				
				if (auth.length() > 0) {
					pippo.add(CheckSecurityGrantsMsg.build("x", auth));
				}
					
				pippo.add(input);
			}
		}
		String json = process(req, pippo, out);
		resp.setContentType("application/json");
		resp.getWriter().print(json);		
	}
	
	
	public void process(HttpServletRequest request, List<TpfMsg> pippo, HttpServletResponse resp) throws IOException {
		
		AuthControllerOverHTTP.setCorsHeaders(resp);
		
		// Preflight requests get 200 with no body, and no services run.
		if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
			resp.setStatus(HttpServletResponse.SC_OK);
		} else {
			String json = process(request, pippo);
			resp.setContentType("application/json");
			resp.getWriter().print(json);
		}
	}
	
	/**
	 * Returns a date based on a string parameter in the request.
	 * The date should be formatted as yyyy-MM-dd.HH:mm:ss 
	 */
	public Date asDate(HttpServletRequest request, String name, boolean required) {
		// A null parse result throws only when required; otherwise the caller gets null.
		String val = asString(request, name);
		Date ret = U.stringToDate(val, "yyyy-MM-dd.HH:mm:ss");
		if ((ret == null) && required) {
			throw new IllegalArgumentException("Illegal date in " + name + " - Current value is '" + val + " - Allowed format is " + "yyyy-MM-dd.HH:mm:ss");
		}
		return ret;
	}
	
	public String asString(HttpServletRequest request, String name) {
		String ret = request.getParameter(name);
		if (ret == null) {
			ret = "";
		}
		return ret;
	}
	
	/**
	 * Repeated parameters are all read. Entries that U.cint maps to zero or below are dropped, so
	 * the list may be empty but never null.
	 */
	public List<Integer> asNumericIds(HttpServletRequest request, String name) {
		List<Integer> ret = new ArrayList<>();
		String[] ids = request.getParameterValues(name);
		if (ids != null) {
			for (String id : ids) {
				if (id != null) {
					int idId = U.cint(id);
					if (idId > 0) {
						ret.add(idId);
					}
				}
			}
		}
		return ret;
	}
	
	public int asInt(HttpServletRequest request, String name) {
		return U.cint(asString(request, name));
	}
	
	/**
	 * Questa classe serve per incapsulare le risposte usate a livello
	 * pubblico
	 */
	public static class Response {
		public String status = "";
		public String error = "";
		public long timeMs = 0;

		/**
		 * Stores elapsed time rather than the start: an ini of 1000 read at 1250 gives 250.
		 */
		public void opStarted(long ms) {
			timeMs = System.currentTimeMillis() - ms;
		}

		public static Response err(SvcStatus s, String error, long ini) {
			Response resp = new Response();
			resp.opStarted(ini);
			resp.status = s.toString();
			resp.error = error;
			return resp;
		}

	}

	public static class ResponsePTOE extends Response {
		public List<DTO> results = new ArrayList<>();
		public int allResults = 0;
		public int startFrom = 0;
		public int nRecords = 0;
		
		/**
		 * allResults is the total match count while nRecords is the page size, so 230 matches read
		 * from record 200 give allResults 230, startFrom 200 and at most 30 records.
		 */
		public static Response ok(PtObjectEditorMsg msg, long ini) {
			ResponsePTOE resp = new ResponsePTOE();
			resp.opStarted(ini);
			resp.status = msg.responseStatus.toString();
			resp.allResults = msg.nResults;
			resp.results = msg.list;
			resp.startFrom = msg.startRecord;
			resp.nRecords = msg.list.size();
			return resp;
		}
	}

	public static class ResponseMsg extends Response {
		public TpfMsg result = null;
		

		/**
		 * The whole reply message is embedded as the result, so every public field it carries is
		 * serialized.
		 */
		public static Response ok(TpfMsg msg, long ini) {
			ResponseMsg resp = new ResponseMsg();
			resp.opStarted(ini);
			resp.status = msg.responseStatus.toString();
			resp.result = msg;
			return resp;
		}
	}
}
