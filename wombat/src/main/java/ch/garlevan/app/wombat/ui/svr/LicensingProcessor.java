package ch.garlevan.app.wombat.ui.svr;

import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.LicensingMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srvHib.containers.LHLicense;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.SplitLine;
import it.garlevan.tpf.transaction.cs.LLMv2;
import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side abstraction for managing licensing
 *
 */
public class LicensingProcessor extends WombatPtoeHibernateProcessor {

	public static final Logger local_logger = LoggerFactory.getLogger(LicensingProcessor.class);

	LicensingMsg licensingRequest = null;
	List<TpfMsg> response = new ArrayList<TpfMsg>();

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
		this.response.add(licensingRequest);
		return response;
	}

	@Override
	public void setMessage(TpfMsg msg) {
		this.licensingRequest = (LicensingMsg) msg;
	}

	@Override
	public void process() throws TpfGwtException {
		// An empty key only lists licenses; "?" reloads them without changes; anything else is
		// added or removed depending on isAdd.
		if (licensingRequest.keyText.length()>0) {
			if (licensingRequest.keyText.equalsIgnoreCase("?")) {
				refreshLicenses();
			} else {
				if (licensingRequest.isAdd) {
					addLicenseKey(licensingRequest.keyText);
				} else {
					removeLicenseKey(licensingRequest.keyText);
				}
			}
		}


		// Fetch the existing licenses and return them
		SysProps pp = SysProps.getInstance();

		List<LicEntry> lixRaw = pp.getLicenses();
		List<LicensingMsg.LicenseInfo> lixInfo = new ArrayList<LicensingMsg.LicenseInfo>();
		for (LicEntry le: lixRaw) {
			lixInfo.add(convertLicense(le));
		}

		int nChans = LicEntry.getAttributeValue(lixRaw, "wbt_channels");
		String plexId = pp.getSystemInfo().plexId;

		// And return it to the UI
		this.licensingRequest.lLic = lixInfo;
		this.licensingRequest.l_ch = nChans;
		this.licensingRequest.l_px = plexId;

		this.licensingRequest.responseMessage = "";
		this.licensingRequest.responseStatus = SvcStatus.OK;
	}

	private LicensingMsg.LicenseInfo convertLicense(LicEntry le) {
		LicensingMsg.LicenseInfo li = new LicensingMsg.LicenseInfo();
		li.licenseId = le.getId();
		if (le.getTool().equalsIgnoreCase("WombatDialer")) {
			// Only WombatDialer licenses are detailed, with the id shortened to the text before
			// the first dot; other tools are shown as "W/P".
			li.licenseId = getLicenseId(le.getId());
			li.licensedTo = le.getLicensee();
			li.startsOn = U.gtData("yyyy-MM-dd", le.getActiveAfter());
			li.endsOn = U.gtData("yyyy-MM-dd", le.getExpiresOn());
			li.currState = "" + le.getState();
			li.nChannels = le.getAttrValue("wbt_channels");
		} else {
			li.licensedTo = "---";
			li.currState = "W/P";
		}

		return li;
	}


	private String getLicenseId(String licFull) {
		// Example: "ABC.123" gives "ABC".
		SplitLine sl = SplitLine.splitKeepCase(licFull, ".");
		return sl.key;
	}

	/**
	 * Add an entry to the license table.
	 * No validation of the key is done here.
	 * 
	 * @param keyText
	 */
	private void addLicenseKey(String keyText) throws TpfGwtException {
		if (!keyText.isEmpty()) {
			// Rejects a key that is already stored before inserting it.
			assertFieldNotPresent(LHLicense.class, "id", keyText);
			LHLicense newLic = new LHLicense();
			newLic.setId(keyText);
			newLic.setEk("");
			newLic.setEs("");
			hibSess.save(newLic);
			// Flushes and commits before refreshing so the reload, on a connection of its own, sees
			// the new row.
			hibSess.flush();
			hibSess.doWork(java.sql.Connection::commit);
			refreshLicenses();
		}
	}

	private void removeLicenseKey(String keyLike) {
		if (!keyLike.isEmpty()) {
			// We get ALL keys as LIST
			// Out of ALL lix, we remove these who start with the LIKE
			List<LHLicense> lix = hibSess.createCriteria(LHLicense.class).list();
			Iterator<LHLicense> i = lix.iterator();

			while (i.hasNext()) {
				LHLicense hl = i.next();
				String kk = hl.getId();
				// Deletes the exact key and any key beginning with it plus a dot, so "ABC" removes
				// "ABC" and "ABC.1" but leaves "ABCD".
				if (kk.startsWith(keyLike + ".") || kk.equals(keyLike)) {
					hibSess.delete(hl);
				}
			}

			// Flushes and commits before refreshing, so the reload, on a connection of its own,
			// neither waits on the deleted rows nor lists them.
			hibSess.flush();
			hibSess.doWork(java.sql.Connection::commit);
			// Runs even when nothing matched, so the returned list always reflects a fresh reload.
			refreshLicenses();
		}
	}

	private void refreshLicenses() {
		LLMv2 llm2 = new LLMv2();
		llm2.refreshLix();
	}
}
