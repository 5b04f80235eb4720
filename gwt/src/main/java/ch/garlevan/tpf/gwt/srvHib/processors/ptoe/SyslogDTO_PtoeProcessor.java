/*
 * Serves a read-only, paged and optionally filtered list of system log entries as DTOs.
 * getFilteringCriteria builds a Criteria over LHSysLog on the session inherited from the base
 * processor. fetchData adds sort order and paging to that Criteria, runs it, and copies each
 * entity into a SyslogDTO. Commit and delete are refused with UnsupportedOperationException.
 */
package ch.garlevan.tpf.gwt.srvHib.processors.ptoe;

import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.containers.dto.SyslogDTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.srvHib.HibernateUtil;
import ch.garlevan.tpf.gwt.srvHib.containers.LHSysLog;
import ch.garlevan.tpf.gwt.srvHib.processors.PtOE_Hibernate_BaseProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

public class SyslogDTO_PtoeProcessor extends PtOE_Hibernate_BaseProcessor {

    // Used to filter the list.
    static List<String> searchBy = Arrays.asList("session", "text1", "text2", "text3", "text4");

    @Override
    public SessionFactory getSessionFactory() {
        return HibernateUtil.getSessionFactory();
    }

    @Override
    public Criteria getFilteringCriteria(String query) throws HibernateException {
        Criteria criteria = hibSess.createCriteria(LHSysLog.class);

        // An empty query adds no restriction, so every row matches. A null query throws
        // NullPointerException here.
        if (query.length() > 0) {
            // The ilike terms are OR-ed and case-insensitive, so query "err" matches a row if any
            // one searchBy field contains "ERR", "err" or any other casing.
            Disjunction dj = Restrictions.disjunction();
            for (String field : searchBy) {
                dj.add(Restrictions.ilike(field, "%" + query + "%"));
            }
            criteria.add(dj);
        }

        return criteria;
    }

    @Override
    public List<DTO> fetchData(String query, String sort, int start, int num)
    throws TpfGwtException {

        List<DTO> out       = new ArrayList<DTO>();
        Criteria criteria   = getFilteringCriteria(query);

        criteria.addOrder( getOrder( sort ) );
        // start is a zero-based row offset, so start 20 with num 10 returns the 21st to 30th rows
        // in sort order.
        criteria.setFirstResult(start);
        criteria.setMaxResults(num);

        @SuppressWarnings("unchecked")
        List<LHSysLog> lRes = criteria.list();

        for (LHSysLog slEntry : lRes) {
            // Entries with no creating user show "-" instead of a name.
            String user = "-";

            if (slEntry.getSys_user_creazione() != null) {
                user = slEntry.getSys_user_creazione().getPrintableName();
            }

            SyslogDTO dto = new SyslogDTO();
            dto.setLogId(slEntry.getLog_id());
            dto.setSession(slEntry.getSession());
            dto.setAction(slEntry.getAction());

            dto.setText1(slEntry.getText1());
            dto.setText2(slEntry.getText2());
            dto.setText3(slEntry.getText3());
            dto.setText4(slEntry.getText4());

            dto.setUser_creaz(user);
            dto.setDt_creaz(slEntry.getSys_dt_creazione());
           
            out.add(dto);
        }

        return out;
    }

    @Override
    public void commitRecord(DTO record)
        throws TpfGwtException {
        throw new UnsupportedOperationException("Commit not implemented");
    }

    @Override
    public void deleteRecord(DTO record)
        throws TpfGwtException {
        throw new UnsupportedOperationException("Commit not implemented");
    }
}
