/*
 * Lists and edits the ordered disposition rules of the campaign named by the dependent view.
 * fetchData pages through the rule list by index and numbers each row by its absolute position.
 * Commit creates or updates a rule, delete unlinks it, and move reorders it within the campaign's
 * list. recCount carries the list size from fetchData to getApproxRecordCount.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.DispositionRule;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.DispositionRuleDto;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;

/**
 * It reads the Campaign's rules and shows them...
 *
 */
public class DispositionRuleDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

  /**
   * -1 until fetchData runs, then the campaign's full rule count, or 0 with no dependent view.
   */
  int recCount = -1;

  @SuppressWarnings("unchecked")
  public List<DTO> fetchData(String filter, String sort, int start, int howMany)
    throws TpfGwtException {
       
    List<DTO> values = new ArrayList<DTO>();
    DispositionRuleDto dependentView = (DispositionRuleDto) this.getDependentView();
    if (dependentView != null) {
      Campaign c = (Campaign) hibSess.get(Campaign.class, dependentView.getCampaignId());
      // copy the rules in a safe container
      List<DispositionRule> lPA = new ArrayList(c.getDisp_rule_list());
      for (int i = 0; i < lPA.size(); i++) {
        if (i < start || i >= (start + howMany)) {
          continue;
        }
        DispositionRuleDto dto = lPA.get(i).asDTO();
        // The campaign id stamped here is the one deleteRecord later reads back from the row.
        dto.setCampaignId(dependentView.getCampaignId());
        // Idx is the 1-based position in the whole list: with start=20 the first row shown is
        // "21".
        dto.setIdx("" + (i + 1));
        values.add(dto);
      } // for i
      recCount = c.getDisp_rule_list().size();
    } else {
      recCount = 0;
    }
    return values;
  }

  public int getApproxRecordCount(String filter, String order) throws TpfGwtException {
    return recCount;
  }
  
  public void commitRecord(DTO vto) throws TpfGwtException {
    if (vto instanceof DispositionRuleDto) {
      DispositionRuleDto dto = (DispositionRuleDto) vto;
      commitRecord(dto);
    }
  }

  public void deleteRecord(DTO vto) throws TpfGwtException {
    if (vto instanceof DispositionRuleDto) {
      try {
        DispositionRuleDto dto = (DispositionRuleDto) vto;
        deleteRecord(dto);
        // The flush runs the delete's SQL inside the try, so a constraint violation is caught here
        // and reported as ERROR_CONSTRAINT.
        hibSess.flush();
        
      } catch (ConstraintViolationException e) {
        throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(e));
      }
    }
  }

  /**
   * Updates the rule with the DTO's id, or, when the id is null, creates a new rule appended at
   * the end of the campaign's list. All editable fields are then copied from the DTO.
   */
  public void commitRecord(DispositionRuleDto dto) throws TpfGwtException {
    DispositionRuleDto dependent = (DispositionRuleDto) this.getDependentView();
    if (dependent != null && dto != null) {

      // Campaign
      Campaign c = (Campaign) hibSess.get(Campaign.class, dependent.getCampaignId());

      // locate the rule. If it's the empty one, just create it on the fly
      DispositionRule r = new DispositionRule();
      if (dto.getDispositionId() != null) {
        r = (DispositionRule) hibSess.get(DispositionRule.class, dto.getDispositionId());
      } else {
        c.getDisp_rule_list().add(r);
      }

      // If no rule has the DTO's id, r is null and the DTO's values are dropped.
      if (r != null) {
        r.setOnState(dto.getOnState());
        r.setOnExtState(dto.getOnExtState());
        r.setWithRetriesPending(dto.getWithRetriesPending());
        r.setVerb(dto.getVerb());
        r.setDestination(dto.getDestination());
        r.setText(dto.getText());
        r.setDeferSec(dto.getDeferSec());
        r.setVarMode(dto.getVarMode());
        r.setAddlVars(dto.getAddlVars());
      }
    }
    // Commits even when nothing was changed, then starts a new transaction for the rest of the
    // request.
    tx.commit();
    tx = hibSess.beginTransaction();
  } // commit

  /**
   * Detach the rule from the campaign
   */
  public void deleteRecord(DispositionRuleDto dto) throws TpfGwtException {
    if (dto != null) {
      // campaign
      Integer campaignId = dto.getCampaignId();
      // Unlike the other writes, the campaign comes from the row's own campaign id, not from the
      // dependent view.
      Campaign c = (Campaign) hibSess.get(Campaign.class, campaignId);
      if (dto.getDispositionId() != null) {
        DispositionRule r = (DispositionRule) hibSess.get(DispositionRule.class, dto.getDispositionId());
        // Only a rule actually on this campaign's list is removed; any other id leaves the list
        // untouched.
        if (c.getDisp_rule_list().contains(r)) {
          c.getDisp_rule_list().remove(r);
        }
      }
    }
  }

  @Override
  public void moveRecord(DTO vDto, int step) throws TpfGwtException {
    if (vDto instanceof DispositionRuleDto) {
      moveRecord(step, (DispositionRuleDto) vDto);
    }
  }

  /**
   * Moves a rule by step places: with 5 rules, position 1 and step +2 moves it to position 3. A
   * target outside 0 to size-1 leaves the order unchanged.
   */
  private void moveRecord(int step, DispositionRuleDto dto) {
    DispositionRuleDto dependent = (DispositionRuleDto) getDependentView();
    if (dependent != null) {
      Campaign c = (Campaign) hibSess.get(Campaign.class, dependent.getCampaignId());
      List<DispositionRule> lr = c.getDisp_rule_list();
      int cPos = getCurrentPosition(lr, dto);
      if (cPos < 0) {
        return;
      }
      int newPos = cPos + step;
      if (newPos >= 0 && newPos < lr.size()) {
        DispositionRule moving = lr.remove(cPos);
        lr.add(newPos, moving);
      }
    }
  }

  private int getCurrentPosition(List<DispositionRule> lr, DispositionRuleDto dto) {
    int n = 0;
    for (DispositionRule p: lr) {
      // The dto's Integer id is unboxed, so the ids are compared by value; a null dto id
      // throws NullPointerException.
      if ( p.getDispositionId() == dto.getDispositionId()) {
        return n;
      }
      n++;
    }
    // -100 means the rule was not found, and moveRecord then returns without change.
    return -100;
  }
}
