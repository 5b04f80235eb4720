/*
 * Serves a read-only view of call log facts from the LogFact entity, joined to its dimensions
 * through the alias dimensions_. getFilteringCriteria stacks restrictions from the dependent view,
 * an optional set of hopper campaign run ids and the filter text into one conjunction. fetchData
 * then orders, pages and converts the results. Commits and deletes are always refused.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.CallLogDto;
import ch.garlevan.app.wombat.ui.shared.dto.CallLogDto_hopCampRestriction;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallLogDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

    public static final Logger logger = LoggerFactory.getLogger(CallLogDto_PtoeProcessor.class);
    
    /**
     * A match of the filter text in any one of these columns keeps a row.
     */
    static List<String> searchBy = Arrays.asList(new String[] {
        "statusExt",
        "astChannel",
        "astUnique",
        "callNumber"
    });

    public Criteria getFilteringCriteria(String filterBy) throws HibernateException {
        Criteria cr = hibSess.createCriteria(LogFact.class);
        // The alias lets later restrictions address dimension properties as dimensions_.listId and
        // dimensions_.runId.
        cr.createAlias("dimensions", "dimensions_");

        Conjunction conjunction = Restrictions.conjunction();
        // The conjunction is attached before it is filled; Hibernate renders criteria only when
        // list() runs, so conditions added later still apply.
        cr.add(conjunction);

        // If we have a dependent view, restrict to its call or to its list
        CallLogDto dependent = (CallLogDto) getDependentView();
        // Without a dependent view, only the filter text restricts rows. When both a call id and a
        // list id are present, both must match.
        if (dependent != null) {
            if (dependent.getCallId() != null) {
                logger.info("Restriction: callId = {}", dependent.getCallId().getCallId());
                Criterion criterion = Restrictions.eq("callId", dependent.getCallId().getCallId());
                conjunction.add(criterion);
            }
            if (dependent.getListId() != null) {
                conjunction.add(Restrictions.eq("dimensions_.listId", dependent.getListId().getListId()));
            }
        }

        // instanceof is false for null, so this branch needs no null check. Run ids are ORed; for
        // example, ids 3 and 5 keep rows whose run is 3 or 5.
        if ( dependent instanceof CallLogDto_hopCampRestriction) {
            CallLogDto_hopCampRestriction depHop = (CallLogDto_hopCampRestriction)dependent;
            Disjunction cCamps = Restrictions.disjunction();
            for ( Integer iRunId : depHop.lHopperCampaignIds ) {
                logger.info("Restriction: dimensions_.runId = {}", iRunId);
                Criterion crCamp = Restrictions.eq("dimensions_.runId", iRunId);
                cCamps.add(crCamp);
            }
            conjunction.add(cCamps);
        }

        if (filterBy.length() > 0) {
            Disjunction disjunction = Restrictions.disjunction();
            conjunction.add(disjunction);
            for (String column : searchBy) {
                logger.info("Restriction: {} like '%{}%'", column, filterBy);
                disjunction.add(Restrictions.ilike(column, "%" + filterBy + "%"));
            }
        }

        return cr;
    }

    public List<DTO> fetchData(String filterBy, String orderBy, int firstResult, int maxResults) throws TpfGwtException {
        List<DTO> lst = new ArrayList<>();
        Criteria crit = getFilteringCriteria(filterBy);
        // An empty orderBy adds no order clause, so getOrder is only called with a column name.
        if (orderBy.length() > 0) {
            crit.addOrder(getOrder(orderBy));
        }
        crit.setFirstResult(firstResult);
        crit.setMaxResults(maxResults);
        logger.info("Criteria: {}", crit);
        List<LogFact> fullList = crit.list();
        for (LogFact entry : fullList) {
            lst.add(entry.asDTO());
        }
        return lst;
    }

    public void commitRecord(DTO transferObject) throws TpfGwtException {
        // Call logs are read-only here: both write paths raise ERROR_JAVA before touching the
        // session.
        throw TpfGwtException.raise(SvcStatus.ERROR_JAVA, "Operation not permitted", "");
    }

    public void deleteRecord(DTO transferObject) throws TpfGwtException {
        throw TpfGwtException.raise(SvcStatus.ERROR_JAVA, "Operation not permitted", "");
    }
}
