/*
 * Serves the trunk admin table in the same way as the endpoint table. It runs a criteria query
 * over Trunk joined to its server under alias astId_, with a text search over server description,
 * name and dialstring, the user key restriction, paging and DTO conversion. Saves copy the DTO
 * fields onto a fetched Trunk and deletes remove it. After either, a TrunkComboMsg with REPROCESS
 * status is queued as an additional response. assertSecurityContext checks the ADMIN key.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.TrunkDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.TrunkComboMsg;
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

public class TrunkDto_PtoeProcessor extends WombatPtoeHibernateProcessor {
    
    /**
     * Clauses are ORed, so the order here does not change what matches. The astId_ path needs the
     * alias created in getFilteringCriteria.
     */
    static List<String> searchBy = Arrays.asList(
            "astId_.serverDesc", "name", "dialstring");

    @Override
    public void assertSecurityContext(ControllerType type) throws Exception {
        doAssertSecurityKey(type, WbtKey.ADMIN.key);
    }

    /**
     * filter must be non-null. A filter of '10.0' keeps any trunk whose server description, name
     * or dialstring contains it, ignoring case.
     */
    public Criteria getFilteringCriteria(String filter) throws HibernateException {
        Criteria c = hibSess.createCriteria(Trunk.class);
        c.createAlias("astSrv", "astId_");
        if (filter.length() > 0) {
            Disjunction clauses = Restrictions.disjunction();
            for (String s : searchBy) {
               clauses.add(Restrictions.ilike(s, "%" + filter + "%"));
            }
            c.add(clauses);
        }
        // Added last and ANDed with any text clause.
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
        // The order is set before paging, so the limit and offset apply to the ordered rows.
        c.addOrder(getOrder(order));
        c.setFirstResult(firstResult);
        c.setMaxResults(pageSize);
        List<Trunk> l = c.list();
        for (Trunk b : l) {
            dtos.add(b.asDTO());
        }           
        return dtos;
    }


    public void commitRecord(DTO record) throws TpfGwtException {
        // The cast assumes a TrunkDto. The sync runs only if realCommit returns normally.
        realCommit((TrunkDto)record);
        syncClientCombos();
    }

    public void deleteRecord(DTO record) throws TpfGwtException {
        try {
            realDelete((TrunkDto)record);
            // Flushing runs the DELETE inside the try block, so a reference from another row is
            // reported as ERROR_CONSTRAINT.
            hibSess.flush();
            // Reached only once the delete has flushed without a constraint error.
            syncClientCombos();
        } catch (ConstraintViolationException ex) {
            throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(ex));
        }
    }
    
    private void realCommit(TrunkDto record) {
        Trunk t = fetchTrunk(record);
        
        // The server is resolved from the DTO's astId, and that is the server the astId_ alias
        // joins to in searches.
        t.setAstSrv(fetchAstServer(record.getAstId()));
        t.setCapacity(record.getCapacity());
        t.setDialstring(record.getDialstring());
        t.setName(record.getName());        
        t.setSecurityKey(record.getSecurityKey());
        t.setRlMaxMsg(record.getRlMaxMsg());
        t.setRlMsgEvery(record.getRlMsgEvery());
        
        // Stamps the system columns for the logged-in user after all fields are copied.
        t.upgradeSysCols(this.fetchClass(resourceConsole.getLUser()));
    }

    private void realDelete(TrunkDto record) {
        Trunk t = fetchTrunk(record);
        hibSess.delete(t);
    }    

    private void syncClientCombos() {
         // Addressed to the panel that sent the request.
         TpfMsg m = TrunkComboMsg.builder(getRequest().toPanel);
         m.responseStatus = SvcStatus.REPROCESS;
         addAdditionalResponse(m);      
    }
    
}
