/*
 * Lists the retry records of the hopper runs belonging to a campaign as a read-only table. The
 * query selects HopperCampaign rows and filters them by the dependent campaign and a text filter.
 * fetchData then flattens each run's retries into DTOs that carry the run's name. Commits and
 * deletes are refused.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.CampaignRetry;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignRetriesDto;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

public class CampaignRetriesDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

  /**
   * The single search column is the run's name, so any non-empty filter adds an ilike on it.
   */
  static List<String> searchBy = Arrays.asList("hopName");

  public Criteria getFilteringCriteria(String filter) throws HibernateException {
       
    // we assume a CampaignRetriesDto as dependent view
    Criteria c = hibSess.createCriteria(HopperCampaign.class);
    // The alias lets the campaign id be used as "campaign_.campaignId" in the restriction below.
    c.createAlias("campaign", "campaign_");
    // Filter restrictions are ORed together; the dependent campaign restriction narrows them.
    Disjunction x = Restrictions.disjunction();
    // The disjunction is added before it is filled, so search terms added to x later still take
    // part in the query.
    c.add(x);

    CampaignRetriesDto dependentView = (CampaignRetriesDto) this.getDependentView();
    if (dependentView != null) {
      c.add(Restrictions.eq("campaign_.campaignId", dependentView.getCampaignId()));
    }
    if (filter.length() > 0) {
      for (String scol : searchBy) {
	// The filter is wrapped as a case-insensitive substring match: filter "abc" gives "%abc%".
	x.add(Restrictions.ilike(scol, "%" + filter + "%"));
      }
    }
    return c;
  }

  @SuppressWarnings("unchecked")
  public List<DTO> fetchData(String filter, String sort, int start, int howMany)
    throws TpfGwtException {
       
    List<DTO> values = new ArrayList<DTO>();
    Criteria c = getFilteringCriteria(filter);
    c.addOrder(getOrder(sort));
    c.setFirstResult(start);
    // Paging counts HopperCampaign rows, and each row expands to all of its retries. A page of
    // howMany=10 runs can therefore yield more than 10 DTOs.
    c.setMaxResults(howMany);

    List<HopperCampaign> trunks = c.list();

    for (HopperCampaign hc : trunks) {
      for (CampaignRetry i : hc.getRetry_list()) {
	CampaignRetriesDto dto = i.asDTO();
	// The run's name is copied onto each retry DTO so every row shows which run it came from.
	dto.setHopCampaign(hc.getHopName());
	values.add(dto);
      } // for
    } // for
    return values;
  }

  public void commitRecord(DTO vto) throws TpfGwtException {
    // Both write paths raise ERROR_JAVA, which keeps this table read-only.
    throw TpfGwtException.raise(SvcStatus.ERROR_JAVA, "Opeation not permitted", "");
  }

  public void deleteRecord(DTO vto) throws TpfGwtException {
    throw TpfGwtException.raise(SvcStatus.ERROR_JAVA, "Opeation not permitted", "");
  }
 
}
