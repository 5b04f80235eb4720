/*
 * Serves paged, searchable views of the call records in a call list and applies edits and deletes
 * coming from the client. getFilteringCriteria builds the query, narrowing it to the list of the
 * dependent view when one is set and to a text match on the number. fetchData sorts and pages that
 * query and converts each row to a DTO. Commits update the number and replace the attribute set of
 * a record loaded by fetchCallRecord. Deletes flush at once, so constraint errors come back as
 * ERROR_CONSTRAINT.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.CallRecordDto;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Suppresses warnings from the raw lists that Hibernate's Criteria.list returns.
 */
@SuppressWarnings("unchecked")
public class CallRecordDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

    //<editor-fold defaultstate="collapsed" desc="// Attributi e costruttori">
    static List<String> searchBy = Arrays.asList("number");

    //</editor-fold>

    /**
     * Builds the criteria for the search conditions, restricted to the dependent call list if any.
     *
     * @param searchText The string to search for.
     */
    public Criteria getFilteringCriteria(String searchText) throws HibernateException {
        Criteria out = hibSess.createCriteria(CallRecord.class);
        // The alias lets the restriction below use the listId_.listId property path of the joined
        // call list.
        out.createAlias("listId", "listId_");
        // The conjunction is attached to the criteria first and filled afterwards. Restrictions
        // added later still apply, because the criteria hold the same object.
        Conjunction listIdFilter = Restrictions.conjunction();
        out.add(listIdFilter);
        CallRecordDto dependentRecord = (CallRecordDto) getDependentView();
        // With no dependent view, records from every list are searched.
        if (dependentRecord != null) {
            listIdFilter.add(
                    Restrictions.eq("listId_.listId", dependentRecord.getListId().getListId())
            );
        }
        // An empty search text adds no text filter. Otherwise the text matches any part of the
        // number without regard to case, so "555" matches "0215551234".
        if (searchText.length() > 0) {
            Disjunction x = Restrictions.disjunction();
            for (String sby : searchBy) {
                x.add(Restrictions.ilike(sby, "%" + searchText + "%"));
            }
            listIdFilter.add(x);
        }
        return out;
    }

    /**
     * Here we really fetch the data.
     *
     * @param searchText The string to search for
     * @param orderBy The field name to order by
     * @param firstResult The first record to return
     * @param maxResults The maximum number of records to return
     * @return the matching records
     * @throws TpfGwtException
     */
    public List<DTO> fetchData(String searchText, String orderBy,
            int firstResult, int maxResults) throws TpfGwtException {

        List<DTO> out = new ArrayList<DTO>();
        // The filtered query is sorted by the requested column and cut to the window [firstResult,
        // firstResult + maxResults).
        Criteria tCount = getFilteringCriteria(searchText);
        tCount.addOrder(getOrder(orderBy));
        tCount.setFirstResult(firstResult);
        tCount.setMaxResults(maxResults);

        List<CallRecord> l = tCount.list();
        for (CallRecord t : l) {
            CallRecordDto dto = t.asDTO();
            out.add(dto);
        }
        return out;
    }

    public void commitRecord(DTO iDto) throws TpfGwtException {
        realCommit((CallRecordDto) iDto);
    }

    public void deleteRecord(DTO iDto) throws TpfGwtException {
        try {
            realDelete((CallRecordDto) iDto);
            // The flush runs the delete now instead of at commit time, so a constraint violation
            // is raised inside this try and reported as ERROR_CONSTRAINT.
            hibSess.flush();
        } catch (ConstraintViolationException sqe) {
            throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(sqe));
        }
    }

    private void realCommit(CallRecordDto newDto) throws TpfGwtException {

        // Changes are made to the entity fetchCallRecord returns. Nothing here saves or flushes
        // explicitly.
        CallRecord cr = fetchCallRecord(newDto);
        cr.setNumber(newDto.getNumber());

        List<CallRecordAttribute> crAtt = new ArrayList<CallRecordAttribute>();
        for (CallRecordDto.CallRecordAttributeDto atDto : newDto.getAttributes()) {
            CallRecordAttribute cra = CallRecordAttribute.build(atDto.isInput, atDto.attrName, atDto.attrValue);
            // An attribute with an empty name is dropped. The list passed to setAttributes
            // replaces the whole previous set, so attributes left out of the DTO are removed.
            if (cra.getAttrName().length() > 0) {
                crAtt.add(cra);
            }
        }
        cr.setAttributes(crAtt);
    }

    private void realDelete(CallRecordDto newDto) throws TpfGwtException {
        CallRecord t = fetchCallRecord(newDto);
        hibSess.delete(t);
    }
}
