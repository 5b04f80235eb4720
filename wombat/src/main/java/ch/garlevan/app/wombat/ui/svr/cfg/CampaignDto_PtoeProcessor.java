/*
 * Lists, edits and deletes dialer campaigns for the configuration screen, with access gated by the
 * CAMP key. getFilteringCriteria combines a text or visibility filter with the current user's key
 * filter, and fetchData pages and converts the results. A commit copies every editable field from
 * the DTO onto the campaign fetchCampaign returns. After each commit or delete, syncClientCombos
 * queues a campaign combo message for the requesting panel.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignDto;
import ch.garlevan.app.wombat.ui.shared.dto.NullDTO;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.msg.combo.CampaignComboMsg;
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

public class CampaignDto_PtoeProcessor extends WombatPtoeHibernateProcessor {

    //<editor-fold defaultstate="collapsed" desc="// Attributi e costruttori">
    static List<String> searchBy = Arrays.asList("name", "dial_clid",
            "dial_account", "dial_pres", "httpNotify", "loggingAlias");
    //</editor-fold>

    @Override
    public void assertSecurityContext(ControllerType ct) throws Exception {
        // This method throws if the security conditions are not met.
        doAssertSecurityKey(ct, WbtKey.CAMP.key);
    }

    /**
     * Builds the criteria for the search conditions, filtered by the current user's security keys.
     *
     * @param searchText The string to search for; "~" disables the text and pace filters.
     */
    public Criteria getFilteringCriteria(String searchText) throws HibernateException {
        // The user's key filter is added on every path, including "~", so search text never widens
        // what a user can see.
        Criteria c = hibSess.createCriteria(Campaign.class);

        // Three cases: "~" applies no text or pace filter and shows hidden campaigns too; an empty
        // string hides campaigns whose pace is HIDDEN; any other text matches it in any searchBy
        // column and does not filter on pace.
        if (!searchText.equalsIgnoreCase("~")) {
            if (searchText.length() > 0) {
                Disjunction x = Restrictions.disjunction();
                for (String sby : searchBy) {
                    x.add(Restrictions.ilike(sby, "%" + searchText + "%"));
                }
                c.add(x);
            } else {
                // If I do have a search query, I won't care about searching the pace
                c.add(Restrictions.ne("pace", RunMode.HIDDEN));
            }
        }

        /**
         * Impose a security filter.
         */
        c.add(KeySecurity.filterByCurrentUser(hibSess, resourceConsole));

        return c;
    }

    /**
     * Here we really fetch the data.
     *
     * @param searchText The string to search for
     * @param orderBy The field name to order by
     * @param firstResult The first record to return
     * @param maxResults The maximum number of records to return
     * @return the matching records
     * @throws TpfGwtException
     */
    public List<DTO> fetchData(String searchText, String orderBy,
            int firstResult, int maxResults) throws TpfGwtException {

        List<DTO> out = new ArrayList<DTO>();
        // The filtered query is sorted by the requested column and limited to the page the client
        // asked for.
        Criteria tCount = getFilteringCriteria(searchText);
        tCount.addOrder(getOrder(orderBy));
        tCount.setFirstResult(firstResult);
        tCount.setMaxResults(maxResults);

        List<Campaign> l = tCount.list();
        for (Campaign t : l) {
            CampaignDto dto = t.asDTO();
            out.add(dto);
        }
        return out;
    }

    public void commitRecord(DTO iDto) throws TpfGwtException {
        realCommit((CampaignDto) iDto);
        // The combo message is queued only after the fields are copied, so a failing commit queues
        // nothing.
        syncClientCombos();
    }

    public void deleteRecord(DTO iDto) throws TpfGwtException {
        // A NullDTO stands for no row, so nothing is deleted and no combo message is queued.
        if (iDto instanceof NullDTO) {
            return;
        }

        try {
            realDelete((CampaignDto) iDto);
            // realDelete has already flushed, so a constraint violation surfaces inside this try
            // and is reported as ERROR_CONSTRAINT.
            hibSess.flush();
            syncClientCombos();
        } catch (ConstraintViolationException sqe) {
            throw TpfGwtException.raise(SvcStatus.ERROR_CONSTRAINT, "", U.stringifyException(sqe));
        }
    }

    /**
     * Every field is overwritten from the DTO, so the DTO must carry the full campaign and not
     * only changed values.
     */
    private void realCommit(CampaignDto newDto) {

        Campaign t = fetchCampaign(newDto);
        t.setDial_account(newDto.getDial_account());
        t.setDial_clid(newDto.getDial_clid());
        t.setDial_pres(newDto.getDial_pres());
        t.setDial_timeout(ii(newDto.getDial_timeout()));
        t.setName(newDto.getName());
        t.setPace(newDto.getPace());
        t.setPriority(newDto.getPriority());
        t.setAddlLogging(newDto.getAddlLogging());
        // The DTO holds this as a number; only 1 becomes true, so 0 or any other value turns it
        // off.
        t.setPauseWhenFinished(newDto.getPauseWhenFinished() == 1);
        t.setTimeStartHr(ss(newDto.getTimeStartHr()));
        t.setTimeEndHr(ss(newDto.getTimeEndHr()));
        t.setTimeDow(ss(newDto.getTimeDow()));
        t.setMaxCallLength(ii(newDto.getMaxCallLength()));
        t.setBatchSize(ii(newDto.getBatchSize()));
        t.setHttpNotify(ss(newDto.getHttpNotify()));
        t.setLoggingAlias(ss(newDto.getLoggingAlias()));
        t.setSecurityKey(ss(newDto.getSecurityKey()));
        t.setAgentClid(ss(newDto.getAgentClid()));
        t.setAutopause(newDto.getAutopause());
        t.setEmailEvents(newDto.getEmailEvents());
        t.setEmailAddresses(newDto.getEmailAddresses());
        t.setInitialPredictiveModel(newDto.getInitialPredictiveModel());
        t.setInitialBoostFactor(newDto.getInitialBoostFactor());
        t.setCampaignVars(newDto.getCampaignVars());
        t.setAmdTracking(newDto.getAmdTracking());
        t.setAmdParams(newDto.getAmdParams());
        t.setAmdAudioFile(newDto.getAmdAudioFile());
        t.setAmdFaxFile(newDto.getAmdFaxFile());
        t.setLoggingQmVars(ss(newDto.getLoggingQmVars()));

        // Runs after every field is set, using the class of the logged-in user from the resource
        // console.
        t.upgradeSysCols(fetchClass(resourceConsole.getLUser()));
    }

    private void realDelete(CampaignDto newDto) {
        Campaign t = fetchCampaign(newDto);
        hibSess.delete(t);
        // Flushing here runs the delete immediately; the caller's flush then has nothing pending
        // from this step.
        hibSess.flush();
    }

    private void syncClientCombos() {
        // Targets the panel that sent the request and marks the message REPROCESS before adding it
        // as an extra response next to the main reply.
        TpfMsg m = CampaignComboMsg.builder(getRequest().toPanel);
        m.responseStatus = SvcStatus.REPROCESS;
        addAdditionalResponse(m);
    }
}
