/*
 * Lists, saves and deletes opening-hour definitions for a paged client table. The filter has three
 * modes: '~' shows every row, other text searches name and comment, and an empty filter shows only
 * rows whose hidden flag is false. The current user's key restriction applies in all three modes.
 * A save replaces the rule list wholesale from the DTO, commits the transaction at once, and opens
 * a new one for the rest of the request.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.OpeningHour;
import ch.garlevan.app.wombat.dialer.containers.OpeningHourRule;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourRuleDto;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

public class OpeningHourDto_PtoeProcessor extends WombatPtoeHibernateProcessor {
    
    static List<String> searchBy = Arrays.asList("name", "comment");
    
    public Criteria getFilteringCriteria(String filter) throws HibernateException {
        Criteria c = hibSess.createCriteria(OpeningHour.class);
        
        // This test must come before the length check, or '~' would be treated as a substring
        // search for a tilde.
        if (filter.equalsIgnoreCase("~")) {
            // "~" applies no filter, so hidden records are included too
        } else
        if (filter.length() > 0) {
            Disjunction clauses = Restrictions.disjunction();
            for (String s : searchBy) {
               clauses.add(Restrictions.ilike(s, "%" + filter + "%"));
            }
            c.add(clauses);
        } else {
            // Only the empty filter excludes hidden rows. A text search returns hidden rows that
            // match as well.
            c.add(Restrictions.eq("hidden", Boolean.FALSE));
        }
        

        // ANDed with whichever filter mode was chosen above.
        c.add(KeySecurity.filterByCurrentUser(hibSess, resourceConsole));
        return c;
    }

    public List<DTO> fetchData(
            String filter, 
            String order, 
            int firstResult, 
            int pageSize) throws TpfGwtException {
        
        List<DTO> dtos = new ArrayList();
        
        Criteria c = getFilteringCriteria(filter);       
        c.addOrder(getOrder(order));
        c.setFirstResult(firstResult);
        c.setMaxResults(pageSize);
        List<OpeningHour> l = c.list();
        for (OpeningHour b : l) {
            dtos.add(b.asDto());
        }           
        return dtos;
    }


    public void commitRecord(DTO record) throws TpfGwtException {
        // Dispatches to the typed overload. A record of any other DTO type is ignored without
        // error.
        if (record instanceof OpeningHourDto) {
            commitRecord((OpeningHourDto)record);
        }
    }

    public void deleteRecord(DTO record) throws TpfGwtException {
        if (record instanceof OpeningHourDto) {
            try {
                deleteRecord((OpeningHourDto)record);
                // Flushing makes a foreign-key violation surface here, where it is mapped to
                // ERROR_CONSTRAINT.
                hibSess.flush();
            } catch (ConstraintViolationException ex) {
                throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(ex));
            }
        }
    }
    
    public void commitRecord(OpeningHourDto record) throws TpfGwtException {

        OpeningHour h = fetchOpeningHour(record);
        
        h.setComment(record.getComment());
        h.setDefaultMode(record.getDefaultMode());
        h.setName(record.getName());
        h.setSecurityKey(record.getSecurityKey());
        h.setHidden(record.isHidden());
        
        // Rules are cleared and rebuilt from OpeningHourRule.fromDto, not merged, so count and
        // order follow the DTO exactly: a DTO with two rules leaves exactly two entries, in DTO
        // order.
        h.getListRules().clear();
        for (OpeningHourRuleDto rdto : record.getListRules()) {
            h.getListRules().add(OpeningHourRule.fromDto(rdto));
        }
         
        h.upgradeSysCols(this.fetchClass(resourceConsole.getLUser()));
        // Commits immediately and stores a fresh transaction in tx, so any later work in the same
        // request runs in a new transaction and not in the finished one.
        tx.commit();
        tx = hibSess.beginTransaction();
    }

    public void deleteRecord(OpeningHourDto record) throws TpfGwtException {
        OpeningHour t = fetchOpeningHour(record);
        // A record that cannot be found is skipped, so the delete then does nothing.
        if (t != null) {
            hibSess.delete(t);
        }
    }      
    
}
