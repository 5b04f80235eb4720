/*
 * Holds one scheduled retry of a call record: the record, the earliest time it may be dialled
 * again, a comment and a retry count. The three build factories create it from a HopperCall plus a
 * RescheduleMatch, from a bare CallRecord with a fixed date, or from an earlier retry. Each
 * factory logs the schedule it set. asDTO hands the retry to the UI as a CampaignRetriesDto.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignRetriesDto;

import it.garlevan.tpf.U;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CampaignRetry {

    private static Logger logger = LoggerFactory.getLogger(  CampaignRetry.class  );

    /**
     * Each new instance draws its id here at construction, so a retry built from an earlier one
     * gets a fresh draw rather than that one's id.
     */
    private int retryId = U.cint( U.getRandomString(9) );
    private CallRecord cr = null;
    private Date scheduleAfter = null;
    private String comment = "";
    private int retry = 0;

    @Override
    public String toString() {
        // cr must be set first; on a bare instance this throws NullPointerException.
        return "Retry: " + cr.toString() + " after " + scheduleAfter;
    }

    public static CampaignRetry build(HopperCall hc, RescheduleMatch rm, String s) {
        // rescheduleIn is in seconds. The 1000L makes the product a long, so large delays do not
        // overflow int; for example, 300 s gives now + 300000 ms.
        long schedTime = System.currentTimeMillis() + rm.rescheduleIn * 1000L; // secs to millis
        CampaignRetry cr = new CampaignRetry();
        cr.setCr( hc.getCr() );
        cr.setScheduleAfter( new Date(schedTime) );
        cr.setComment(s);
        // Adds incRecalls to the call's current count: nRetry 2 with incRecalls 1 gives 3, and
        // incRecalls 0 keeps the count unchanged.
        cr.setRetry( hc.getnRetry() + rm.incRecalls );
        logger.info( "b1 CallRecord {} reschedule at {} for retry {}", hc.getCr(), new Date(schedTime), hc.getnRetry() + 1);
        return cr;
    }

    public static CampaignRetry build(CallRecord hc, Date dx, String s) {
        CampaignRetry cr = new CampaignRetry();
        cr.setCr( hc );
        cr.setScheduleAfter(dx);
        cr.setComment(s);
        // A retry made straight from a call record always starts at count 1.
        cr.setRetry(1);
        logger.info( "b2 CallRecord {} reschedule at {} for retry {}", hc, dx, 1);
        return cr;
    }

    public static CampaignRetry build(CampaignRetry hc, Date dx, String s) {
        CampaignRetry cr = new CampaignRetry();
        cr.setCr( hc.getCr() );
        cr.setScheduleAfter(dx);
        cr.setComment(s);
        // Chaining keeps the earlier retry's call record and adds one to its count, so 3 becomes
        // 4.
        cr.setRetry( hc.getRetry() + 1);
        logger.info( "b3 CallRecord {} reschedule at {} for retry {}", hc.getCr(), dx, hc.getRetry() + 1);
        return cr;
    }

    public int getRetryId() {
        return retryId;
    }

    public void setRetryId(int retryId) {
        this.retryId = retryId;
    }

    public CallRecord getCr() {
        return cr;
    }

    public void setCr(CallRecord cr) {
        this.cr = cr;
    }

    public Date getScheduleAfter() {
        return scheduleAfter;
    }

    public void setScheduleAfter(Date scheduleAfter) {
        this.scheduleAfter = scheduleAfter;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public CampaignRetriesDto asDTO() {
        CampaignRetriesDto crd = new CampaignRetriesDto();
        crd.setRetryId( getRetryId() );
        // The hop campaign is always sent empty, and the retry count and call record are not
        // copied into the DTO.
        crd.setHopCampaign("");
        crd.setComment( comment );
        crd.setScheduleAfter(scheduleAfter );
        return crd;
    }
}
