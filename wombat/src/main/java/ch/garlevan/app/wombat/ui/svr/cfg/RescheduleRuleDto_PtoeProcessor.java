/*
 * Backs a dependent table showing the reschedule rules of one campaign; the campaign id comes from
 * the dependent view's RescheduleRuleDto. Rules live in the campaign's ordered rs_rule_list.
 * fetchData pages over that list and stores its size in recCount, which getApproxRecordCount
 * returns, so the count is only current after a fetch by the same processor. Saves update or
 * append rules and commit at once, deletes unlink a rule from the list, and moves shift a rule's
 * position in the list; that position is shown as idx.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.RescheduleRule;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.RescheduleRuleDto;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;

/**
 * Front end for the list of RSRs
 */
public class RescheduleRuleDto_PtoeProcessor extends WombatPtoeHibernateProcessor {
    /**
     * Stays -1 until fetchData runs. After that it holds the campaign's total rule count, or 0
     * when there is no dependent view.
     */
    int recCount = -1;
    
    public List<DTO> fetchData(
            String searchFor, 
            String orderBy, 
            int firstResult, 
            int noOfElements) throws TpfGwtException {

        List<DTO> ret = new ArrayList();
        // The dependent view supplies the parent campaign. Without one, the table is empty.
        RescheduleRuleDto dep = (RescheduleRuleDto) getDependentView();
                
        if (dep != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dep.getCampaignId());
            // Copies the rules into a new ArrayList, so the paging loop reads a snapshot of the
            // list.
            List<RescheduleRule> x = new ArrayList(c.getRs_rule_list());

            for (int i = 0; i < x.size(); i++) {
                // Paging is done by index over the whole list: firstResult 5 with noOfElements 5
                // keeps only i from 5 to 9.
                if (i >=  firstResult && i < firstResult + noOfElements) {
                    RescheduleRule hr = x.get(i);
                    RescheduleRuleDto r = new RescheduleRuleDto();
                    r.setCampaignId(dep.getCampaignId());
                    r.setRescheduleRuleId(hr.getRescheduleRuleId());
                    // idx is the 1-based list position, so the third rule gets '3'.
                    r.setIdx("" + (i + 1));
                    r.setMaxAttempts(hr.getMaxAttempts());
                    r.setMode(hr.getMode());
                    r.setRetryAfterS(hr.getRetryAfterS());
                    r.setStatus(hr.getStatus());
                    r.setStatusExt(hr.getStatusExt());
                    ret.add(r);
                }
            }
            
            // This is the full list size, not the size of the page just built.
            recCount = c.getRs_rule_list().size();
            
       } else {
            recCount = 0;
        }
        return ret;
    }

    @Override
    public int getApproxRecordCount(String searchFor, String orderBy) throws TpfGwtException {
        return recCount;
    }

    @Override
    public void commitRecord(DTO record) throws TpfGwtException {
        if (record instanceof RescheduleRuleDto) {
            commitRecord((RescheduleRuleDto)record);
        }
    }

    @Override
    public void deleteRecord(DTO record) throws TpfGwtException {
        if (record instanceof RescheduleRuleDto) {
            try {
                deleteRecord((RescheduleRuleDto) record);
                hibSess.flush();
            } catch (ConstraintViolationException ex) {
                throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(ex));
            }
        }
    }

    public void commitRecord(RescheduleRuleDto rec) throws TpfGwtException {
        RescheduleRuleDto dep = (RescheduleRuleDto) getDependentView();
        // With no dependent view or no record, nothing is changed, but the transaction below is
        // still committed.
        if (dep != null && rec != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dep.getCampaignId());
            RescheduleRule r = new RescheduleRule();
            // A known id loads the stored rule and discards the fresh instance. A null id appends
            // the fresh rule, so new rules always go to the end of the order.
            if (rec.getRescheduleRuleId() != null) {
                r = (RescheduleRule) hibSess.get(RescheduleRule.class, rec.getRescheduleRuleId());
            } else {
                c.getRs_rule_list().add(r);
            }
            
            // hibSess.get returns null for an id with no row, in which case no fields are set.
            if (r != null) {
                r.setMaxAttempts(rec.getMaxAttempts());
                r.setMode(rec.getMode());
                r.setRetryAfterS(rec.getRetryAfterS());
                r.setStatus(rec.getStatus());
                r.setStatusExt(rec.getStatusExt());
            }
        }

        // Commits at once and opens a new transaction in tx for the rest of the request, as the
        // opening-hour save does.
        tx.commit();
        tx = hibSess.beginTransaction();
    }

    public void deleteRecord(RescheduleRuleDto rec) throws TpfGwtException {
        if (rec != null) {
            // Load the campaign where this rule belongs.
            // Then remove the rule from its list.
            Integer id = rec.getCampaignId();
            // Unlike save and move, the campaign here comes from the record's own campaignId and
            // not from the dependent view.
            Campaign c = (Campaign) hibSess.get(Campaign.class, id);
            if (rec.getRescheduleRuleId() != null) {
                RescheduleRule r = (RescheduleRule) hibSess.get(RescheduleRule.class, rec.getRescheduleRuleId());
                // The rule is only unlinked from the campaign's list; hibSess.delete is not called
                // on it here.
                if (c.getRs_rule_list().contains(r)) {
                    c.getRs_rule_list().remove(r);
                }                
            }
        }
    }

    @Override
    public void moveRecord(DTO record, int direction) throws TpfGwtException {
        if (record instanceof RescheduleRuleDto) {
            moveRecord(direction, (RescheduleRuleDto)record);
        }
    }

    /**
     * direction is added to the current index, so -1 moves a rule up one and +1 moves it down one.
     * A move past either end is ignored: direction -1 at index 0 gives -1, and the list stays as
     * it is.
     */
    private void moveRecord(int direction, RescheduleRuleDto record) {
        RescheduleRuleDto dep = (RescheduleRuleDto) getDependentView();
        if (dep != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dep.getCampaignId());
            List<RescheduleRule> l = c.getRs_rule_list();
            
            int curIdx = getCurrentPosition(l, record);
            if (curIdx < 0) return;
            int newIdx = curIdx + direction;
            if (newIdx >= 0 && newIdx < l.size()) {
                // The rule is removed first and then inserted at newIdx. For [A,B,C], moving B by
                // +1 removes B to give [A,C], then inserts at 2 to give [A,C,B].
                RescheduleRule t = l.remove(curIdx);
                l.add(newIdx, t);
            }
            
        }
    }

    private int getCurrentPosition(List<RescheduleRule> l, RescheduleRuleDto record) {
        int idx = 0;
        for (RescheduleRule r : l) {
            // Compares the entity id with the DTO id unboxed by intValue, so the DTO must carry a
            // non-null id.
            if (r.getRescheduleRuleId() == record.getRescheduleRuleId().intValue()) {
                return idx;
            }
            idx++;
        }
        // Any negative value means not found, and moveRecord returns without change on a result
        // below zero.
        return -100;
    }
}
