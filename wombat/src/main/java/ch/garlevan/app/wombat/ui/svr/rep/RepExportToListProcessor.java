/*
 * Builds a new call list from logged call outcomes. It selects finished log entries that belong to
 * chosen campaign runs and match chosen status codes, then saves one call record per distinct
 * phone number under a freshly saved list. The request carries the run ids, the status strings,
 * and the new list's name. process writes the count of created records back into that same
 * message, which getResponseMessages returns. The nested StateExt turns each status string into a
 * match on both the main and the sub status.
 */
package ch.garlevan.app.wombat.ui.svr.rep;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;
import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepExportToListMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class RepExportToListProcessor extends WombatHibernateProcessor {

    RepExportToListMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds nds = ProcessorNeeds.buildDefault();
        nds.requiresUserSession = true;
        nds.userMustBeloggedIn = false;
        return nds;
    }

    @Override
    public void assertSecurityContext(ControllerType controllerType) throws Exception {
        doAssertSecurityKey(controllerType, WbtKey.REPORT.key);
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (RepExportToListMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        Criteria crit;
        List<LogFact> rows;

        crit = hibSess.createCriteria(LogFact.class);
        // The dimensions alias is needed because run ids live on the joined dimension rows, not on
        // the log fact.
        crit.createAlias("dimensions", "dimensions_");

        // Campagne considerate
        Disjunction orRuns = Restrictions.disjunction();
        // Any selected run qualifies, so run ids are ORed together, then ANDed with the other
        // filters below.
        for (String r : request.campaignsToConsider) {
            orRuns.add(Restrictions.eq("dimensions_.runId", U.cint(r)));
        }

        // Stati a carte pure
        Disjunction orStates = Restrictions.disjunction();
        // Each state string yields its own (statusCode AND statusExt) pair, and the pairs are ORed
        // together.
        for (String r : request.statesToConsider) {
            orStates.add(StateExt.asAndClause(r));
        }

        Conjunction and = Restrictions.conjunction();
        // Only entries with nextRetry equal to 0 are taken.
        and.add(Restrictions.eq("nextRetry", 0));
        and.add(orRuns);
        and.add(orStates);

        crit.add(and);
        // The newest attempts come first, so when a number repeats, its attributes are taken from
        // its most recent attempt.
        crit.addOrder(Order.desc("attempted"));

        rows = crit.list();

        // Used as a set of numbers already written. Its size at the end equals the number of call
        // records created.
        Map<String, String> rowsInList = new HashMap<String, String>();

        // Costruisco una nuova lista
        CallList cl = CallList.build(request.nameOfNewList);
        // The list must be saved before its records so that each record refers to a persisted
        // list.
        hibSess.save(cl);
        for (LogFact lf : rows) {
            String nr = lf.getCallNumber();
            String rawAttrs = lf.getAttributes();
            // A number seen on several log entries produces only one call record.
            if (!rowsInList.containsKey(nr)) {
                rowsInList.put(nr, "x");

                CallRecord cr = CallRecord.build(cl, nr);
                cr.setAttributes( CallRecordAttribute.stringToList(rawAttrs) );
                hibSess.save(cr);
            }
        }

        request.nRowsCreated = rowsInList.size();

        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    /**
     * Kapselt einen String der Type Main-State oder Main-State Sub-State.
     */
    public static class StateExt {
        String state = "";
        String extState = "";

        public StateExt(String mainAndSub) {
            // Only the first space separates the parts: "A B C" gives state "A" and extState "B
            // C", while "A" gives state "A" and an empty extState.
            mainAndSub = mainAndSub.trim();
            if (mainAndSub.contains(" ")) {
                int n = mainAndSub.indexOf(" ");
                state = mainAndSub.substring(0, n);
                extState = mainAndSub.substring(n + 1);
            } else {
                state = mainAndSub;
                extState = "";
            }
        }

        /**
         * Because extState is empty when no sub-state is given, a bare main state matches only
         * rows whose statusExt equals the empty string, not every sub-state of that main state.
         */
        public static Conjunction asAndClause(String mainAndSub) {
            Conjunction and = Restrictions.conjunction();
            StateExt se = new StateExt(mainAndSub);
            and.add(Restrictions.eq("statusCode", se.state));
            and.add(Restrictions.eq("statusExt", se.extState));
            return and;
        }
    }
}
