/*
 * Serves the editor for Asterisk server records backed by the AstServer Hibernate entity, open
 * only to holders of the ADMIN key. Listing builds a Criteria from the filter text, adds order and
 * paging, and converts each entity to its DTO. Commit and delete load the entity that matches the
 * DTO, change or remove it, then queue an AsteriskSrvComboMsg flagged REPROCESS as an extra
 * response. Every query is narrowed by KeySecurity to what the current user may see.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.AsteriskSrvDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.AsteriskSrvComboMsg;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

public class AsteriskSrvDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

    /**
     * These are the entity properties that filter text is matched against; a match in any one of
     * them is enough.
     */
    static List<String> searchBy = Arrays.asList(new String[] {
        "serverDesc",
        "address",
        "login" });

    @Override
    public void assertSecurityContext(ControllerType ct) throws Exception {
        doAssertSecurityKey(ct, WbtKey.ADMIN.key);
    }

    public Criteria getFilteringCriteria(String filterBy) throws HibernateException {
        Criteria cr = hibSess.createCriteria(AstServer.class);
        // filterBy must not be null. An empty filter adds no text condition; otherwise each column
        // gets a case-insensitive substring test, so for example "pbx" matches a serverDesc of
        // "Main PBX".
        if (filterBy.length() > 0) {
            Disjunction disjunction = Restrictions.disjunction();
            for (String column : searchBy) {
                disjunction.add(Restrictions.ilike(column, "%" + filterBy + "%"));
            }
            cr.add(disjunction);
        }
        // take in account other criteria.
        // The user restrictions should be added to all criteria objects
        Criterion criterion = KeySecurity.filterByCurrentUser(hibSess, resourceConsole);
        cr.add(criterion);

        return cr;
    }

    public List<DTO> fetchData(String filterBy, String orderBy, int firstResult, int maxResults) throws TpfGwtException {
        List<DTO> lst = new ArrayList<>();
        Criteria crit = getFilteringCriteria(filterBy);
        // firstResult and maxResults page the ordered result; for example, 40 and 20 return rows
        // 41 to 60.
        crit.addOrder(getOrder(orderBy));
        crit.setFirstResult(firstResult);
        crit.setMaxResults(maxResults);
        List<AstServer> fullList = crit.list();
        for (AstServer entry : fullList) {
            lst.add((DTO) entry.asDTO());
        }
        return lst;
    }

    public void commitRecord(DTO transferObject) throws TpfGwtException {
        realCommit((AsteriskSrvDto) transferObject);
        syncClientCombos();
    }

    public void deleteRecord(DTO transferObject) throws TpfGwtException {
        try {
            realDelete((AsteriskSrvDto) transferObject);
            // Flushing here makes the DELETE run inside the try, so a constraint violation
            // surfaces as ERROR_CONSTRAINT now rather than later, and the combo refresh is queued
            // only after the delete succeeded.
            hibSess.flush();
            syncClientCombos();
        } catch (ConstraintViolationException ne) {
            throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(ne));
        }
    }

    private void realCommit(AsteriskSrvDto dto) {
        AstServer libElement = fetchAstServer(dto);
        libElement.fromDTO(dto);
        libElement.upgradeSysCols(fetchClass(resourceConsole.getLUser()));
    }

    private void realDelete(AsteriskSrvDto dto) {
        AstServer libElement = fetchAstServer(dto);
        hibSess.delete(libElement);
    }

    private void syncClientCombos() {
        TpfMsg tm = AsteriskSrvComboMsg.builder(getRequest().toPanel);
        tm.responseStatus = SvcStatus.REPROCESS;
        addAdditionalResponse(tm);
    }

}
