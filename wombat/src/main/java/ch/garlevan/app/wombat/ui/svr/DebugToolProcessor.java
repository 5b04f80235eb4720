/*
 * Serves debug-panel requests. process opens its own Hibernate session on the console's database
 * connection and runs the requested action. It then commits, closes the session and marks the
 * request OK, and the reply is the request object itself. TRUNCATE_ALL_TABLES is the only action
 * handled, and it empties a fixed list of tables with plain SQL on that same connection.
 * setMessage must come first, since process switches on the request's action.
 */
package ch.garlevan.app.wombat.ui.svr;

import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.msg.DebugToolsMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srv.servlets.TpfGwtProcessor;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class DebugToolProcessor extends TpfGwtProcessor {

	static SessionFactory sf = WombatHibUtils.getSessionFactory();
	Session hibSess = null;
	Transaction tx = null;
	DebugToolsMsg request = null;
	List<TpfMsg> response = new ArrayList<TpfMsg>();


	@Override
	public ProcessorNeeds getNeeds() {
		ProcessorNeeds pn = ProcessorNeeds.buildDefault();
		pn.requiresUserSession = true;
		pn.userMustBeloggedIn = true;
		pn.requiresDbConnection = true;
		return pn;
	}

	/**
	 * Checks the security context with an empty security key.
	 * @param type
	 * @throws Exception
	 */
	public void assertSecurityContext(ControllerType type) throws Exception {
		doAssertSecurityKey(type, "");
	}

	@Override
	public List<TpfMsg> getResponseMessages() {
		this.response.add(request);
		return response;
	}

	@Override
	public void setMessage(TpfMsg msg) {
		this.request = (DebugToolsMsg) msg;
	}

	@Override
	public void process() throws TpfGwtException {
		hibSess = sf.openSession(resourceConsole.dbConnection);
		tx = hibSess.beginTransaction();

		// Any other action matches no case, so the request still comes back OK after an empty
		// commit.
		switch (request.action) {
			case TRUNCATE_ALL_TABLES:
				try {
					truncateAllTables();
				} catch (TechException e) {
					// A TechException from any statement is rethrown as ERROR_DB with its message
					// and stringified stack, so the commit and close below are skipped.
					throw TpfGwtException.raise(SvcStatus.ERROR_DB, e.getLocalizedMessage(), U.stringifyException(e));
				}
				break;
		}

		tx.commit();
		hibSess.close();

		request.responseMessage = "";
		request.responseStatus = SvcStatus.OK;

	}

	private void truncateAllTables() throws TechException {
		// The order of these names does not matter, because foreign key checks are off while the
		// loop runs.
		String[] tables = {
				"astservers",
				"call_lists",
				"call_logs",
				"call_record_attributes",
				"call_records",
				"campaigns",
				"campaigns_cl",
				"campaigns_eps",
				"campaigns_oh",
				"campaigns_ohs",
				"campaigns_retries",
				"campaigns_tks",
				"disp_rules",
				"endpoints",
				"hopper",
				"hop_calls",
				"hop_lists",
				"rsch_rules",
				"trunks"
		};

		// The tables reference each other through foreign keys, which TRUNCATE refuses while the
		// checks are on.
		SQL.execSql(resourceConsole.dbConnection, "SET FOREIGN_KEY_CHECKS = 0");
		for (String tab: tables) {
			String sql = "TRUNCATE TABLE " + tab;
			SQL.execSql(resourceConsole.dbConnection, sql);
		}
		// This line is reached only after every TRUNCATE has succeeded, since an exception in the
		// loop propagates straight out.
		SQL.execSql(resourceConsole.dbConnection, "SET FOREIGN_KEY_CHECKS = 1");
	}
}
