/*
 * Pages through the call records of one CallList in ascending numberId order. Each fetchCalls call
 * asks the Hibernate session for the next batch after the highwater record, then moves the
 * highwater to that batch's last record. An empty batch marks the list complete, and from then on
 * fetchCalls returns empty lists without querying.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.enums.CallListType;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

public class CampaignsCallList {

    private int cclId = 0;

    private CallList cl = null;
    private boolean complete = false;
    /**
     * Last record handed out. Null means nothing has been fetched yet, so the next query starts
     * above numberId 0.
     */
    private CallRecord highwater = null;
    private CallListType clType = CallListType.CALL_LIST;

    public int getCclId() {
        return cclId;
    }

    public void setCclId(int cclId) {
        this.cclId = cclId;
    }

    public CallList getCl() {
        return cl;
    }

    public void setCl(CallList cl) {
        this.cl = cl;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public CallRecord getHighwater() {
        return highwater;
    }

    public void setHighwater(CallRecord highwater) {
        this.highwater = highwater;
    }

    public static CampaignsCallList build(CallList cl, CallListType clType) {
        CampaignsCallList ccl  = new CampaignsCallList();
        ccl.setCl(cl);
        ccl.setComplete(false);
        ccl.setHighwater(null);
        ccl.setClType( clType );
        return ccl;
    }

    /**
     * Returns the next set of calls to work with
     * @param sess
     * @param howMany
     */
    public List<CallRecord> fetchCalls(Session sess, int howMany) {
        List<CallRecord> lsts = new ArrayList<CallRecord>();

        if (complete == false) {

            int hwId = 0;
            if (highwater != null) {
                hwId = highwater.getNumberId();
            }

            // Query to fetch from a CallList
            String qe = "from CallRecord k  where k.listId = :obList  "
                    + "  and k.numberId > :htId  order by k.numberId ";

            // Keyset paging takes only ids strictly above the highwater, in order, capped at
            // howMany, so pages never overlap. For example, highwater 500 and howMany 100 return
            // up to 100 records with ids above 500.
            lsts = sess.createQuery( qe )
                    .setEntity("obList", cl)
                    .setInteger("htId", hwId)
                    .setFirstResult(0)
                    .setMaxResults( howMany )
                    .list();

            // Completion is only detected on an empty page, so a list whose last page was full
            // needs one more call that returns nothing before complete becomes true.
            if (lsts.isEmpty()) {
                complete = true;
            } else {
                // Note down the highwater.
                highwater = lsts.get(lsts.size() - 1);
            }
            return lsts;
        } else {
            return lsts;
        }
    }

    public CallListType getClType() {
        return clType;
    }

    public void setClType(CallListType clType) {
        this.clType = clType;
    }

    @Override
    public String toString() {
        return "CCL:" + cl + " " + clType + " Compl:" + complete + " HWM:" + highwater;
    }
}
