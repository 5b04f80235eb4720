/*
 * Backs the call-list editor over the CallList Hibernate entity for users holding the LIST key.
 * Listing builds a Criteria from the filter text, which also decides whether hidden lists show,
 * then orders, pages and converts each entity to its DTO. Saving copies selected fields onto the
 * entity that matches the DTO and deleting removes it; both then queue a CallListComboMsg flagged
 * REPROCESS as an extra response. KeySecurity narrows every query to lists the current user may
 * see.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.CallListComboMsg;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

public class CallListDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

    /**
     * Filter text is matched only against the list name.
     */
    static List<String> searchBy = Arrays.asList(new String[] {
        "name"
    });

    public ProcessorNeeds getNeeds() {
        return ProcessorNeeds.buildLoggedOn();
    }

    @Override
    public void assertSecurityContext(ControllerType ct) throws Exception {
        doAssertSecurityKey(ct, WbtKey.LIST.key);
    }

    public Criteria getFilteringCriteria(String filterBy) throws HibernateException {
        Criteria cr = hibSess.createCriteria(CallList.class);
        // All filter conditions gather in one conjunction, so they are ANDed with the user
        // restriction added afterwards.
        Conjunction conjunction = Restrictions.conjunction();
        // There are three cases. Empty text shows only lists that are not hidden. "~" adds no
        // condition, so hidden and visible lists all show. Any other text matches the name and,
        // having no isHidden test, also finds hidden lists; for example, "sales" finds a hidden
        // "Old Sales".
        if (filterBy.length() > 0) {
            // "~" shows all lists, hidden ones included
            if (!filterBy.equalsIgnoreCase("~")) {
                Disjunction disjunction = Restrictions.disjunction();
                for (String column : searchBy) {
                    disjunction.add(Restrictions.ilike(column, "%" + filterBy + "%"));
                }
                conjunction.add(disjunction);
            }
        } else {
            // filter by not hidden
            Criterion crNotHidden = Restrictions.eq("isHidden", Boolean.FALSE);
            conjunction.add(crNotHidden);
        }
        cr.add(conjunction);
        // take in account other criteria.
        // The user restrictions should be added to all criteria objects
        Criterion criterion = KeySecurity.filterByCurrentUser(hibSess, resourceConsole);
        cr.add(criterion);

        return cr;
    }

    public List<DTO> fetchData(String filterBy, String orderBy, int firstResult, int maxResults) throws TpfGwtException {
        List<DTO> lst = new ArrayList<>();
        Criteria crit = getFilteringCriteria(filterBy);
        // Paging applies after ordering; for example, firstResult 0 and maxResults 25 return the
        // first 25 lists in that order.
        crit.addOrder(getOrder(orderBy));
        crit.setFirstResult(firstResult);
        crit.setMaxResults(maxResults);
        List<CallList> fullList = crit.list();
        for (CallList entry : fullList) {
            lst.add((DTO) entry.asDTO());
        }
        return lst;
    }

    public void commitRecord(DTO transferObject) throws TpfGwtException {
        realCommit((CallListDto) transferObject);
        syncClientCombos();
    }

    public void deleteRecord(DTO transferObject) throws TpfGwtException {
        try {
            realDelete((CallListDto) transferObject);
            // Flushing forces the DELETE now, so a constraint violation raises
            // ConstraintViolationException inside this try and reaches the client as
            // ERROR_CONSTRAINT.
            hibSess.flush();
            syncClientCombos();
        } catch (ConstraintViolationException ne) {
            throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(ne));
        }
    }

    private void realCommit(CallListDto dto) throws TpfGwtException {
        CallList libElement = fetchCallList(dto);
        // Only the name, hidden flag and security key are copied; other entity fields keep their
        // stored values.
        libElement.setName(dto.getName());
        libElement.setIsHidden(dto.getIsHidden());
        libElement.setSecurityKey(dto.getSecurityKey());
        libElement.upgradeSysCols(fetchClass(resourceConsole.getLUser()));
    }

    private void realDelete(CallListDto dto) throws TpfGwtException {
        CallList libElement = fetchCallList(dto);
        hibSess.delete(libElement);
    }

    private void syncClientCombos() {
        TpfMsg tm = CallListComboMsg.builder(getRequest().toPanel);
        tm.responseStatus = SvcStatus.REPROCESS;
        addAdditionalResponse(tm);
    }

}
