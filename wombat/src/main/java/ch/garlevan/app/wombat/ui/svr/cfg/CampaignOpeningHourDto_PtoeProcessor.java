/*
 * Serves the opening-hour rules attached to a single campaign as a table of CampaignOpeningHourDto
 * rows. The campaign comes from the dependent view, not from the row DTOs: fetchData loads it and
 * expands its ordered rule list. commitRecord, deleteRecord and moveRecord edit that same list in
 * place. Edits that change the set of rules also queue a combo refresh for the client.
 * getApproxRecordCount reports the size of the last fetch, so it is only meaningful after
 * fetchData has run on this instance.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsOpeningHour;
import ch.garlevan.app.wombat.dialer.containers.OpeningHour;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignOpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.OpeningHourComboMsg;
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
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

/**
 * It reads the Campaign's rules and shows them...
 *
 */
public class CampaignOpeningHourDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

    /**
     * Number of rule DTOs produced by the last fetchData call. It stays 0 until a fetch runs.
     */
    int nResults = 0;
    static List<String> searchBy = Arrays.asList("rule_.name");
  
    @Override
    public void assertSecurityContext(ControllerType cType) throws Exception {
        doAssertSecurityKey(cType, WbtKey.OPHR.key);
    }

    /**
     * Builds a Campaign query, not a rule query; the rules are reached later through the
     * campaign's collection.
     */
    public Criteria getFilteringCriteria(String filter) throws HibernateException {
        // we assume a CampaignOpeningHourDto as dependent view
        CampaignOpeningHourDto dependent = (CampaignOpeningHourDto) this.getDependentView();
        Criteria c = hibSess.createCriteria(Campaign.class);
        if (dependent != null) {
            Conjunction x = Restrictions.conjunction();
            x.add(Restrictions.eq("campaignId", dependent.getCampaignId()));
            c.add(x);
        } else {
            // With no dependent view the query is pinned to campaign id -1 rather than left
            // unrestricted over all campaigns.
            c.add(Restrictions.eq("campaignId", -1));
        }
        return c;
    }

    public List<DTO> fetchData(String filter, String sort, int start, int howMany) throws TpfGwtException {
              
        List<DTO> values = new ArrayList<>();
        Criteria c = getFilteringCriteria(filter);
        // Paging applies to the Campaign rows, not to the rules; with start=0 and howMany=20 the
        // single campaign is returned and then every one of its rules is emitted.
        c.setFirstResult(start);
        c.setMaxResults(howMany);
        List l = c.list();
        // Rules are expanded only when exactly one campaign matched; zero matches gives an empty
        // table.
        if (l.size() == 1) {
            Campaign ca = (Campaign) l.get(0);
            for (CampaignsOpeningHour ch : ca.getOh_rule_list()) {
                values.add(ch.asDTO());
            } // fetch rules
        }        
        // The count is the number of rules expanded, e.g. 4 rules gives 4, and
        // getApproxRecordCount returns it unchanged.
        this.nResults = values.size();
        return values;
    }

    public int getApproxRecordCount(String filter, String order) throws TpfGwtException {
        return nResults;
    }  
  
    public void commitRecord(DTO vto) throws TpfGwtException {
        realCommit((CampaignOpeningHourDto) vto);
        // Syncronize the combos on the client side
        syncClientCombos();
    }
  
    /**
     * The flush runs the pending SQL inside the try, so a constraint violation surfaces here and
     * is converted to ERROR_CONSTRAINT instead of appearing later outside this handler.
     */
    public void deleteRecord(DTO vto) throws TpfGwtException {
        try {
            CampaignOpeningHourDto dto = (CampaignOpeningHourDto) vto;
            realDelete(dto);
            hibSess.flush();
            syncClientCombos();
        } catch (ConstraintViolationException e) {
            throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(e));
        }
    }

    /**
     * Creates or updates one campaign-to-rule binding. A DTO with an id edits the stored binding;
     * a DTO without one appends a new binding to the end of the campaign's rule list.
     */
    private void realCommit(CampaignOpeningHourDto dto) {
        CampaignOpeningHourDto dependent = (CampaignOpeningHourDto) this.getDependentView();
        if (dto != null && dependent != null) {

            // fetch the Campaign
            Campaign campaign = (Campaign) hibSess.get(Campaign.class, dependent.getCampaignId());

            // prepare the binding object. Try to search it first (id is present)
            CampaignsOpeningHour oh = new CampaignsOpeningHour();
            if (dto.getCohId() != null) {
                // If no binding has this id, oh becomes null and no rule is bound below.
                oh = (CampaignsOpeningHour) hibSess.get(CampaignsOpeningHour.class, dto.getCohId());
            } else {
                // we need to create a new one
                campaign.getOh_rule_list().add(oh);
            }

            // bind the rule
            if (oh != null) {
                // The rule is replaced only when fetchOpeningHour returns a non-null value;
                // otherwise the binding keeps its previous rule.
                OpeningHour oph = fetchOpeningHour(dto.getRule());
                if (oph != null) {
                    oh.setRule(oph);
                }
            }
        }
        // Commits even when dto or the dependent view is null, then opens a fresh transaction so
        // later work in this request still has one.
        tx.commit();
        tx = hibSess.beginTransaction();
    }

    private void realDelete(CampaignOpeningHourDto dto) {
        CampaignOpeningHourDto dependent = (CampaignOpeningHourDto) this.getDependentView();
        if (dto != null && dependent != null) {
            Campaign campaign = (Campaign) hibSess.get(Campaign.class, dependent.getCampaignId());
            // finally detach
            CampaignsOpeningHour coh = fetchCampaignOpeningHour(dto);
            // Detaches the binding by removing it from the campaign's list; only list membership
            // changes here.
            campaign.getOh_rule_list().remove(coh);
        }
    }

    // Send an updated combo box for the rules.
    private void syncClientCombos() {
        // The combo message is addressed to the panel that sent the current request; REPROCESS
        // status marks it for handling on the client.
        TpfMsg msg = OpeningHourComboMsg.builder(this.getRequest().toPanel);
        msg.responseStatus = SvcStatus.REPROCESS;
        addAdditionalResponse(msg);
    }

    @Override
    public void moveRecord(DTO vDto, int step) throws TpfGwtException {
        if (vDto instanceof CampaignOpeningHourDto) {
            moveRecord(step, (CampaignOpeningHourDto) vDto);
        }
    }

    /**
     * Shifts a rule by step places, e.g. position 2 with step -1 moves it to position 1. A target
     * outside the list, such as position 3 in a three-rule list, leaves the order unchanged.
     */
    private void moveRecord(int step, CampaignOpeningHourDto dto) {
        CampaignOpeningHourDto dependent = (CampaignOpeningHourDto) getDependentView();
        if (dependent != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dependent.getCampaignId());
            List<CampaignsOpeningHour> lh = c.getOh_rule_list();
            int cPos = getCurrentPosition(lh, dto);
            if (cPos < 0) {
                return;
            }
            int newPos = cPos + step;
            if (newPos >= 0 && newPos < lh.size()) {
                // Removing first and then inserting at newPos keeps every other rule in its
                // relative order.
                CampaignsOpeningHour moving = lh.remove(cPos);
                lh.add(newPos, moving);
            }
        }
    }

    private int getCurrentPosition(List<CampaignsOpeningHour> lh, CampaignOpeningHourDto dto) {
        int n = 0;
        for (CampaignsOpeningHour p : lh) {
            // The dto's Integer id is unboxed, so the ids are compared by value; a null dto id
            // throws NullPointerException.
            if (p.getCohId() == dto.getCohId()) {
                return n;
            }
            n++;
        }
        // -100 signals not found; moveRecord treats any negative position as nothing to move.
        return -100;
    }
}
