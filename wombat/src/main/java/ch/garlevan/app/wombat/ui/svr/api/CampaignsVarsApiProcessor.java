/*
 * Asks the dialer for statistics attributes of named campaigns and queues, then returns them as a
 * JSON response. process registers a uniquely named queue, looks up the dialer PID and splits the
 * two comma-separated parameters. fetchQueueData sends a MsgCampaignStats and blocks until a reply
 * arrives or MSG_WAIT runs out. Any failure becomes a KO response, and the queue is removed in
 * every case.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.messages.MsgCampaignStats;
import ch.garlevan.app.wombat.ui.shared.msg.api.CampaignsVarsApiMsg;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.util.List;

public class CampaignsVarsApiProcessor extends BaseApiProcessor {

	CampaignsVarsApiMsg request = null;
	
	@Override
	public TpfMsg getResponseMsg() {
		return request;
	}

	@Override
	public ProcessorNeeds getNeeds() {
		return BaseApiProcessor.processorWithDbNoSession();
	}

	@Override
	public void setMessage(TpfMsg msg) {
		request = (CampaignsVarsApiMsg) msg;
	}

	
	/**
	 * Set by process and read by fetchQueueData, which must run after them: myself receives the
	 * stats reply and pidWombat addresses the request.
	 */
	PID myself = null;
	PID pidWombat = null;
	
	public final static int MSG_WAIT = 10000; // 10 seconds

	@Override
	public void process() throws TpfGwtException {
		// A random eight-character suffix lets each call register its own named queue for the
		// reply.
		myself = mc.registerExistingThreadByName("CampaignsVarsApiProcessor." + U.getRandomString(8));
		pidWombat = getPidWombat();
		
		try {
			if (pidWombat == null) {
				throw new IllegalStateException("Dialer appears to be down");
			}
		
			String queues = request.getParm("queues");
			String campaigns = request.getParm("campaigns");

			// Both parameters are split on commas into the name lists sent to the dialer.
			List qNames = Str.split(queues, ",");
			List campaignNames = Str.split(campaigns, ",");

			setResponseJsonOK(fetchQueueData(campaignNames, qNames));

		} catch (Throwable e) {
			logger.severe("Error: " + U.stringifyException(e));
			setResponseKO(e.toString());
        } finally {
            // The queue is removed on success and on failure alike; the null check covers a
            // registration that returned no PID.
            if (myself!=null) {
				mc.removeQueue(myself);
			}
		}		
	}


	public List<MsgCampaignStats.CampaignAttribute> fetchQueueData(List<String> campaignNames, List<String> queueNames) 
		throws InterruptedException {
				
		MsgCampaignStats stats = MsgCampaignStats.build(myself, pidWombat, campaignNames, queueNames);
		mc.send(stats);
		
		// A null result after MSG_WAIT milliseconds means no reply came, and the exception it
		// raises ends up as a KO response in process.
		Msg reply = mc.receive(myself, MSG_WAIT);
		if (reply == null) {
			throw new IllegalStateException("No reply to MsgCampaignStats in " + MSG_WAIT + " ms");
		}
		MsgCampaignStats answer = (MsgCampaignStats) reply;
		return answer.attributes;
		
	}
	
}
