/*
 * Shows and edits the trunks linked to the campaign named by the dependent view. fetchData pages
 * through the campaign's trunk list by index and remembers the full list size for
 * getApproxRecordCount. The generic DTO commit and delete entry points pass CampaignTrunksDto rows
 * to typed overloads, which add or remove the trunk from the campaign's list.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignTrunksDto;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;

/**
 * The table of the Trunks associated to a given Campaign
 */
public class CampaignTrunksDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

  /**
   * -1 until fetchData runs, then the full number of trunks on the campaign, or 0 with no
   * dependent view.
   */
  int recCount = -1;
  
  @SuppressWarnings("unchecked")
  public List<DTO> fetchData(String filter, String sort, int start, int howMany)
    throws TpfGwtException {

    List<DTO> values = new ArrayList<DTO>();
    CampaignTrunksDto dependent = (CampaignTrunksDto) this.getDependentView();
    if (dependent != null) {
      Campaign c = (Campaign) hibSess.get(Campaign.class, dependent.getCampaignId());
      // only the trunks within the requested page
      for (int i = 0; i < c.getTrunk_list().size(); i++) {
	// Paging is done by index: start=10, howMany=5 keeps indices 10 through 14 and skips the rest.
	if (i < start || i >= (start + howMany)) {
	  continue;
	}
	Trunk t = (Trunk) c.getTrunk_list().get(i);
	CampaignTrunksDto cdto = new CampaignTrunksDto();
	cdto.setCampaignId(dependent.getCampaignId());
	// The row holds the trunk as a nested DTO, and the campaign id is copied from the dependent
	// view.
	cdto.setTrunkId(t.asDTO());
	values.add(cdto);
      } // for
      // The total is the whole trunk list, not the page size, so the client can compute the page
      // count.
      recCount = c.getTrunk_list().size();
    } else {
      recCount = 0;
    }
    return values;
  }
  
  public int getApproxRecordCount(String filter, String order) throws TpfGwtException {
    return recCount;
  }
  
  public void commitRecord(DTO vto) throws TpfGwtException {
    // Calls the typed overload because dto has the static type CampaignTrunksDto; any other DTO
    // type is silently ignored.
    if (vto instanceof CampaignTrunksDto) {
      CampaignTrunksDto dto = (CampaignTrunksDto) vto;
      commitRecord(dto);
    }
  }

  public void deleteRecord(DTO vto) throws TpfGwtException {
    if (vto instanceof CampaignTrunksDto) {
      CampaignTrunksDto dto = (CampaignTrunksDto) vto;
      try {      
	deleteRecord(dto);
      } catch (ConstraintViolationException e) {
	throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(e));
      }
    }
  }

  public void commitRecord(CampaignTrunksDto dto) throws TpfGwtException {
    CampaignTrunksDto dependent = (CampaignTrunksDto) getDependentView();
    if (dependent != null) {

      // Campaign
      Campaign c = (Campaign) hibSess.get(Campaign.class, dependent.getCampaignId());

      // Try to find the trunk
      if (dto.getTrunkId() != null) {
        // The trunk key comes from the nested trunk DTO, which is why a row without one is
        // skipped.
        Trunk t = (Trunk) hibSess.get(Trunk.class, dto.getTrunkId().getTrunkId());
        // The contains check keeps a trunk from being linked to the same campaign twice.
        if (!c.getTrunk_list().contains(t)) {
          c.addTrunk(t);
        }
      }
    }
  }

  public void deleteRecord(CampaignTrunksDto dto) throws TpfGwtException {
    CampaignTrunksDto dependent = (CampaignTrunksDto) getDependentView();
    if (dependent != null) {

      // Campaign
      Campaign c = (Campaign) hibSess.get(Campaign.class, dependent.getCampaignId());

      // Try to find the trunk
      if (dto.getTrunkId() != null) {
        Trunk t = (Trunk) hibSess.get(Trunk.class, dto.getTrunkId().getTrunkId());
        // Removal unlinks the trunk from this campaign only.
        if (c.getTrunk_list().contains(t)) {
          c.getTrunk_list().remove(t);
        }
      }
    }    
  }
}
