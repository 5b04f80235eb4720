/*
 * Manages which end points belong to a campaign, with the campaign taken from the dependent view.
 * fetchData pages the campaign's end point list in memory and records its total in recCount, which
 * getApproxRecordCount returns afterwards. Commit and delete only add an end point to, or take it
 * out of, that list; the end point entities themselves are not created or removed. Without a
 * dependent view, reads return nothing and writes do nothing.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignEpsDto;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;

/**
 * Suppresses warnings from unchecked generic use in this class.
 */
@SuppressWarnings("unchecked")
public class CampaignEpsDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

    //<editor-fold defaultstate="collapsed" desc="// Attributi e costruttori">
    int recCount = -1;
    //</editor-fold>

    /**
     * Here we really fetch the data: the end points of the dependent campaign.
     *
     * @param searchText Not used
     * @param orderBy Not used
     * @param firstResult The first record to return
     * @param maxResults The maximum number of records to return
     * @return the end points in the requested range
     * @throws TpfGwtException
     */
    public List<DTO> fetchData(String searchText, String orderBy,
            int firstResult, int maxResults) throws TpfGwtException {

        List<DTO> out = new ArrayList<DTO>();

        // The campaign comes only from the dependent view; searchText and orderBy play no part in
        // what is returned.
        CampaignEpsDto dependentCampaign = (CampaignEpsDto) getDependentView();
        if (dependentCampaign != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dependentCampaign.getCampaignId());

            List<EndPoint> epLIst = c.getEp_list();
            if (epLIst != null) {
                for (int i = 0; i < epLIst.size(); i++) {
                    // The whole list is walked and only indices in [firstResult, firstResult +
                    // maxResults) are kept: firstResult 10 with maxResults 5 keeps 10 to 14.
                    if (i >= firstResult && i < (firstResult + maxResults)) {
                        EndPoint ep = epLIst.get(i);
                        // Each row pairs the campaign id with one end point converted to a DTO.
                        CampaignEpsDto cc = new CampaignEpsDto();
                        cc.setCampaignId(dependentCampaign.getCampaignId());
                        cc.setEpId(ep.asDTO());
                        out.add(cc);
                    }
                }
            }

            // recCount is the full length of the list, not the page size, so the client can page
            // through it. It stays -1 until fetchData has run once.
            recCount = (epLIst == null) ? 0 : epLIst.size();
        } else {
            recCount = 0;
        }
        return out;
    }

    /**
     * Returns the total stored by the last fetchData, ignoring both arguments.
     */
    public int getApproxRecordCount(String string, String string1) throws TpfGwtException {
        return recCount;
    }

    public void commitRecord(DTO iDto) throws TpfGwtException {
        // Calls the typed overload; any other DTO type is ignored.
        if (iDto instanceof CampaignEpsDto) { commitRecord((CampaignEpsDto) iDto); }
    }

    public void deleteRecord(DTO iDto) throws TpfGwtException {
        if (iDto instanceof CampaignEpsDto) {
            try {
                deleteRecord((CampaignEpsDto) iDto);
                // The flush runs the list change now, so a constraint violation becomes
                // ERROR_CONSTRAINT here.
                hibSess.flush();
            } catch (ConstraintViolationException sqe) {
                throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(sqe));
            }
        }
    }

    public void commitRecord(CampaignEpsDto newDto) throws TpfGwtException {
        CampaignEpsDto dependentCampaign = (CampaignEpsDto) getDependentView();
        if (dependentCampaign != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dependentCampaign.getCampaignId());
            if (newDto.getEpId() != null) {
                EndPoint ep = (EndPoint) hibSess.get(EndPoint.class, newDto.getEpId().getEpId());
                // An end point already attached is not added a second time, so committing the same
                // row twice leaves one entry.
                if (!c.getEp_list().contains(ep)) {
                    c.addEp(ep);
                }
            }
        }
    }

    public void deleteRecord(CampaignEpsDto newDto) throws TpfGwtException {
        CampaignEpsDto dependentCampaign = (CampaignEpsDto) getDependentView();
        if (dependentCampaign != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dependentCampaign.getCampaignId());
            if (newDto.getEpId() != null) {
                EndPoint ep = (EndPoint) hibSess.get(EndPoint.class, newDto.getEpId().getEpId());
                if (c.getEp_list().contains(ep)) {
                    // Only the link to the campaign is removed; the end point record stays in the
                    // database.
                    c.getEp_list().remove(ep);
                }
            }
        }
    }

}
