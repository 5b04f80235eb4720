/*
 * Manages the ordered call lists attached to a campaign, with the campaign taken from the
 * dependent view and access gated by the COPY key. fetchData pages the campaign's
 * CampaignsCallList entries in memory and stores their total in recCount for getApproxRecordCount.
 * A commit either updates an existing entry of this campaign or appends a new one, and a delete
 * removes the entry and deletes its row. moveRecord shifts an entry within the list; out-of-range
 * moves are ignored.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignListsDto;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;

/**
 * Suppresses warnings from unchecked generic use in this class.
 */
@SuppressWarnings("unchecked")
public class CampaignListsDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

    //<editor-fold defaultstate="collapsed" desc="// Attributi e costruttori">
    int recCount = -1;
    //</editor-fold>

    @Override
    public void assertSecurityContext(ControllerType ct) throws Exception {
        // This method throws if the security conditions are not met.
        doAssertSecurityKey(ct, WbtKey.COPY.key);
    }

    /**
     * Here we really fetch the data: the call lists of the dependent campaign.
     *
     * @param searchText Not used
     * @param orderBy Not used
     * @param firstResult The first record to return
     * @param maxResults The maximum number of records to return
     * @return the call lists in the requested range
     * @throws TpfGwtException
     */
    public List<DTO> fetchData(String searchText, String orderBy,
            int firstResult, int maxResults) throws TpfGwtException {

        List<DTO> out = new ArrayList<DTO>();

        // Search text and ordering are ignored; rows follow the campaign's own list order.
        CampaignListsDto dependentCampaign = (CampaignListsDto) getDependentView();
        if (dependentCampaign != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dependentCampaign.getCampaignId());
            for (int i = 0; i < c.getCl_list().size(); i++) {
                // Only positions inside [firstResult, firstResult + maxResults) become rows; the
                // loop still walks the whole list.
                if (i >= firstResult && i < (firstResult + maxResults)) {
                    CampaignsCallList ccl = c.getCl_list().get(i);
                    CampaignListsDto cc = new CampaignListsDto();
                    cc.setCampaignId(dependentCampaign.getCampaignId());
                    // The entry id travels as text; commit and delete turn it back into a number
                    // with U.cint.
                    cc.setCclId("" + ccl.getCclId());
                    cc.setCl(ccl.getCl().asDTO());
                    cc.setComplete(ccl.isComplete());
                    cc.setHighwater("");
                    // The shown index is 1-based, so the first entry is shown as "1".
                    cc.setIdx("" + (i + 1));
                    cc.setClType(ccl.getClType());
                    out.add(cc);
                }
            }
            // Stores the full list length for getApproxRecordCount, which returns -1 until a fetch
            // has run.
            recCount = c.getCl_list().size();
        } else {
            recCount = 0;
        }
        return out;
    }

    public int getApproxRecordCount(String string, String string1) throws TpfGwtException {
        return recCount;
    }

    /**
     * Calls the typed overload; any other DTO type is ignored.
     */
    public void commitRecord(DTO iDto) throws TpfGwtException {
        if (iDto instanceof CampaignListsDto) { commitRecord((CampaignListsDto) iDto); }
    }

    public void deleteRecord(DTO iDto) throws TpfGwtException {
        if (iDto instanceof CampaignListsDto) {
            try {
                deleteRecord((CampaignListsDto) iDto);
                // The flush runs the delete now, so a constraint violation becomes
                // ERROR_CONSTRAINT here.
                hibSess.flush();
            } catch (ConstraintViolationException sqe) {
                throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(sqe));
            }
        }
    }

    public void commitRecord(CampaignListsDto newDto) throws TpfGwtException {
        CampaignListsDto dependentCampaign = (CampaignListsDto) getDependentView();
        if (dependentCampaign != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dependentCampaign.getCampaignId());
            if (newDto.getCl() != null) {
                CallList cl = (CallList) hibSess.get(CallList.class, newDto.getCl().getListId());
                CampaignsCallList ccl = new CampaignsCallList();
                // A positive id means an update to an existing entry, and zero or less means a new
                // entry. For example, "12" loads entry 12, while an empty id creates a new one
                // that is appended at the end.
                int cclId = U.cint(newDto.getCclId());
                if (cclId > 0) {
                    ccl = (CampaignsCallList) hibSess.get(CampaignsCallList.class, cclId);
                    // An id that does not exist, or that belongs to another campaign, ends the
                    // commit without any change.
                    if (ccl == null || !c.getCl_list().contains(ccl)) {
                        return;
                    }
                } else {
                    c.getCl_list().add(ccl);
                }
                ccl.setCl(cl);
                ccl.setComplete(newDto.getComplete());
                ccl.setClType(newDto.getClType());
                // Both the new and the updated entry are saved after their list, completion flag
                // and type are set from the DTO.
                hibSess.save(ccl);
            }
        }
    }

    public void deleteRecord(CampaignListsDto newDto) throws TpfGwtException {
        CampaignListsDto dependentCampaign = (CampaignListsDto) getDependentView();
        if (dependentCampaign != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dependentCampaign.getCampaignId());
            if (newDto.getCclId() != null) {
                CampaignsCallList ccl = (CampaignsCallList) hibSess.get(CampaignsCallList.class, U.cint(newDto.getCclId()));
                // Only an entry that belongs to this campaign is removed. Its row is deleted,
                // while the call list it points to remains.
                if (c.getCl_list().contains(ccl)) {
                    c.getCl_list().remove(ccl);
                    hibSess.delete(ccl);
                }
            }
        }
    }

    /**
     * Only CampaignListsDto rows can be moved; any other DTO is ignored.
     */
    public void moveRecord(DTO idto, int steps) throws TpfGwtException {
        if (idto instanceof CampaignListsDto) {
            moveRecord(steps, (CampaignListsDto) idto);
        }
    }

    private void moveRecord(int steps, CampaignListsDto newDto) {
        CampaignListsDto dependentCampaign = (CampaignListsDto) getDependentView();
        if (dependentCampaign != null) {
            Campaign c = (Campaign) hibSess.get(Campaign.class, dependentCampaign.getCampaignId());
            List<CampaignsCallList> cll = c.getCl_list();

            // The position is found by matching the entry id, and any negative result means the
            // entry is not in this campaign.
            int cclId = getCurrentPosition(cll, newDto);
            if (cclId >= 0) {

                // The new position
                int newPos = cclId + steps;
                // Moves that would go past either end are dropped, not clamped: in a list of 3,
                // moving position 0 by -1 or position 2 by +1 does nothing.
                if (newPos < 0) { return; }
                if (newPos >= cll.size()) { return; }

                // Removing first and then inserting at the target shifts the others: moving A by
                // +2 in [A,B,C] gives [B,C] and then [B,C,A].
                CampaignsCallList mvItem = cll.remove(cclId);
                cll.add(newPos, mvItem);
            }
        }
    }

    private int getCurrentPosition(List<CampaignsCallList> cll, CampaignListsDto newDto) {
        // The loop compares numeric ids; returning -100 just signals "not found" to the caller's
        // check for a non-negative position.
        int cclId = U.cint(newDto.getCclId());
        int i = 0;
        for (CampaignsCallList x : cll) {
            if (x.getCclId() == cclId) {
                return i;
            }
            i++;
        }
        return -100;
    }

}
