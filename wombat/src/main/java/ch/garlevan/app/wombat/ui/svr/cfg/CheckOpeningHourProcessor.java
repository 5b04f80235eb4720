/*
 * Answers a check of whether given moments fall within a campaign's opening hours. setMessage
 * stores the request, process loads the campaign and evaluates each submitted time with
 * isAllowedHour_, writing the results back into the same message. getResponseMessages then returns
 * that message as the reply.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.CheckOpeningHourMsg;
import ch.garlevan.app.wombat.ui.shared.msg.CheckOpeningHourMsg.OpeningHourResult;
import ch.garlevan.app.wombat.ui.shared.msg.CheckOpeningHourMsg.OpeningHourResults;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import java.util.ArrayList;
import java.util.List;

public class CheckOpeningHourProcessor extends WombatHibernateProcessor {

  CheckOpeningHourMsg request = null;
  List<TpfMsg> response = new ArrayList<TpfMsg>();

  public ProcessorNeeds getNeeds() {
    ProcessorNeeds n = ProcessorNeeds.buildDefault();
    n.requiresUserSession = true;
    n.userMustBeloggedIn = true;
    return n;
  }

  public List<TpfMsg> getResponseMessages() {
    // The request object doubles as the reply. Each call appends it again, so calling this twice
    // returns it twice.
    response.add(request);
    return response;
  }

  public void setMessage(TpfMsg msg) {
    request = (CheckOpeningHourMsg) msg;
  }

  public void process() throws TpfGwtException {
    Campaign ca = (Campaign) hibSess.get(Campaign.class, request.campaignId);
    List<OpeningHourResults> rr = new ArrayList<OpeningHourResults>();
    // Each result group keeps its id while its results are rebuilt, so the client can match
    // answers to the groups it sent.
    for (OpeningHourResults ohr : request.results) {
      OpeningHourResults o = new OpeningHourResults();
      o.id = ohr.id;
      for (OpeningHourResult r : ohr.lResults) {
	// Each input entry contributes only its time; the result for that time comes from the
	// campaign.
	OpeningHourResult res = ca.isAllowedHour_(r.when);
	o.lResults.add(res);
      }
      rr.add(o);
    }
    request.responseStatus = SvcStatus.OK;
    // The original result list is replaced, so results go back in the order they were submitted.
    request.results = rr;
  }
}
