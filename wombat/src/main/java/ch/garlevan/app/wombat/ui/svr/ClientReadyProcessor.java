/*
 * Answers the client's ready message. process copies the license state from SysProps into the
 * request's l_v, l_px and l_ch fields, passes the filled request to WombatLicense.loadFromMsg and
 * marks it OK. getResponseMessages then returns that same request object as the reply. setMessage
 * must run first, since process and getResponseMessages both use the request field. process also
 * counts the hopper campaigns whose run mode is not COMPLETED, but only logs that count.
 */
package ch.garlevan.app.wombat.ui.svr;

import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WombatLicense;
import ch.garlevan.app.wombat.ui.shared.msg.ClientReadyMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientReadyProcessor extends WombatHibernateProcessor {

	public static final Logger local_logger = LoggerFactory.getLogger(ClientReadyProcessor.class);
	
	ClientReadyMsg request = null;
	List<TpfMsg> response = new ArrayList<TpfMsg>();


	@Override
	public ProcessorNeeds getNeeds() {
		ProcessorNeeds pn = ProcessorNeeds.buildDefault();
		// A session and a database connection are needed, but no login, so this message can be
		// handled before a user signs in.
		pn.requiresUserSession = true;
		pn.userMustBeloggedIn = false;
		pn.requiresDbConnection = true;
		return pn;
	}

	@Override
	public List<TpfMsg> getResponseMessages() {
		this.response.add(request);
		return response;
	}

	@Override
	public void setMessage(TpfMsg msg) {
		this.request = (ClientReadyMsg) msg;
	}

	@Override
	public void process() throws TpfGwtException {

		local_logger.warn("Hey! Wombat TPF backend is alive!");

		List l = hibSess.createQuery("from HopperCampaign hc  where hc.runMode != 'COMPLETED' ").list();
		local_logger.info("Campagne trovate: " + l.size());

		SysProps pp = SysProps.getInstance();
		request.l_v = pp.isVerified();
		request.l_px = pp.getSystemInfo().plexId;
		request.l_ch = LicEntry.getAttributeValue(pp.getLicenses(), "wbt_channels");

		WombatLicense wl = WombatLicense.getInstance();
		wl.loadFromMsg(request);

		request.responseMessage = "";
		request.responseStatus = SvcStatus.OK;

	}
}
