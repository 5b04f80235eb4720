/*
 * Serves the endpoint admin table. It builds a Hibernate criteria query over EndPoint joined to
 * its server, applies paging and order, and turns each entity into a DTO for the client. Saves
 * copy the edited DTO fields onto a fetched EndPoint, and deletes remove it. After either, an
 * extra TrunkComboMsg-style endpoint combo message with REPROCESS status is added to the response.
 * assertSecurityContext checks the ADMIN key, and every query also carries the current user's key
 * restriction.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.EndpointDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.EndpointComboMsg;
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
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

public class EndpointDto_PtoeProcessor  extends WombatPtoeHibernateProcessor {

    /**
     * Properties matched by the free-text filter. The astId_ prefix refers to the alias that
     * getFilteringCriteria creates on the astSrv association, so that alias must be made before
     * these paths go into the query.
     */
    static List<String> searchBy = Arrays.asList(
            "description", "extension", "context", "astId_.serverDesc"
            );

    @Override
    public void assertSecurityContext(ControllerType type) throws Exception {
        doAssertSecurityKey(type, WbtKey.ADMIN.key);
    }

    
    /**
     * filter must be non-null. A non-empty filter becomes an OR of case-insensitive substring
     * matches over searchBy: 'sip' keeps any endpoint whose description, extension, context or
     * server description contains 'sip'. An empty filter adds no text clause at all.
     */
    public Criteria getFilteringCriteria(String filter) throws HibernateException {
        Criteria c = hibSess.createCriteria(EndPoint.class);
        c.createAlias("astSrv", "astId_");
        if (filter.length() > 0) {
            Disjunction clauses = Restrictions.disjunction();
            for (String s : searchBy) {
               clauses.add(Restrictions.ilike(s, "%" + filter + "%"));
            }
            c.add(clauses);
        }
        // Added after the text clauses and ANDed with them, so the user key restriction holds
        // whatever the filter is.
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
        // Paging happens in the database on the ordered rows: firstResult 20 with pageSize 10
        // returns rows 21 to 30.
        c.setFirstResult(firstResult);
        c.setMaxResults(pageSize);
        List<EndPoint> l = c.list();
        for (EndPoint b : l) {
            dtos.add(b.asDTO());
        }           
        return dtos;
    }


    /**
     * The cast assumes an EndpointDto, and any other DTO type throws ClassCastException. The combo
     * sync runs only if realCommit returns normally.
     */
    public void commitRecord(DTO record) throws TpfGwtException {
        realCommit((EndpointDto)record);
        syncClientCombos();
    }

    public void deleteRecord(DTO record) throws TpfGwtException {
        try {
            realDelete((EndpointDto)record);
            // The flush forces the DELETE to run now, so a foreign-key violation is thrown inside
            // this try block as ConstraintViolationException and not later at commit.
            hibSess.flush();
            syncClientCombos();
        } catch (ConstraintViolationException ex) {
            // A constraint failure reaches the client as ERROR_CONSTRAINT with the exception text,
            // and the combo sync below the delete is skipped.
            throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(ex));
        }
    }
    
    private void realCommit(EndpointDto record) {
        // Every editable column is overwritten from the DTO. Nothing in this method saves or
        // flushes the entity explicitly.
        EndPoint t = fetchEndPoint(record);
        
        // The server is looked up by the DTO's astId, and that server is also what the astId_
        // alias joins to when filtering.
        t.setAstSrv(fetchAstServer(record.getAstId()));
        t.setQueueName(record.getQueueName());
        t.setContext(record.getContext());
        t.setExtension(record.getExtension());
        t.setMaxChannels(ii(record.getMaxChannels()));
        t.setType(record.getType());
        t.setBoostFactor(dd(record.getBoostFactor()));
        t.setMaxWaitingCalls(ii(record.getMaxWaitingCalls()));
        t.setReverseDialing(bb(record.getReverseDialing()));
        t.setStepwiseReverse(bb(record.getStepwiseReverse()));
        t.setSecurityKey(record.getSecurityKey());
        t.setDescription(ss(record.getDescription()));
        t.setDialFind(ss(record.getDialFind()));
        t.setDialReplace(ss(record.getDialReplace()));     
        // Runs after all field copies and stamps the system columns with the class fetched for the
        // logged-in user.
        t.upgradeSysCols(this.fetchClass(resourceConsole.getLUser()));
    }

    private void realDelete(EndpointDto record) {
        EndPoint t = fetchEndPoint(record);
        hibSess.delete(t);
    }    

    // Notify all the clients that the list of endpoints changed.
    private void syncClientCombos() {
         TpfMsg m = EndpointComboMsg.builder(getRequest().toPanel);
         // The combo message is addressed to the requesting panel's toPanel and marked REPROCESS
         // before being attached as an additional response.
         m.responseStatus = SvcStatus.REPROCESS;
         addAdditionalResponse(m);       
     }

}
