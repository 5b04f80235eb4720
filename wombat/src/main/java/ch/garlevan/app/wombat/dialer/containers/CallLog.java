/*
 * Holds the record of one dialling attempt and turns it into a CallLogDto for the UI layer. The
 * static build method copies ids, status and channel values from a live hopper call and its
 * campaign. It then works out the attempt start and the pre-dial wait, post-dial wait and talk
 * times from the call's four time stamps. Getters clamp the stored times before anything reads
 * them, and asDTO copies every exposed value, plus the run name and start, into the DTO.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.CallLogDto;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.web.TpfInterfaces.TpfDatabase;

import java.util.Date;

/**
 * One row per dialling attempt, with the wait and talk times of that attempt.
 */
public class CallLog extends TpfDatabase {
    private int logId;
    private HopperCampaign campaign;
    private CallList list;
    private CallRecord call;
    private Date attempted;
    private int waitSchedule;
    /**
     * These three times are differences between time stamps, so they share the time stamps' unit;
     * build fills them, and the setters accept any int.
     */
    private int waitPre;
    private int waitAfter;
    private int talk;
    private Trunk trunk;
    /**
     * The status, channel, extension and endpoint fields start with defaults, so a CallLog built
     * by the constructor alone returns UNKNOWN or an empty string.
     */
    private HopperState statusCode = HopperState.UNKNOWN;
    private String astUnique = "";
    private String astChannel = "";
    private int nRetry;
    /**
     * Not set by build; it only changes through setNextRetry, and asDTO passes it on as it is.
     */
    private int nextRetry;
    private String statusExt = "";
    
    /**
     * build fills this from the hopper call's getHcId.
     */
    private int wombatId;
    private String subEp = "";
    private String bridgedChannel = "";

    
    @Deprecated
    public static CallLog build(HopperCall hp, HopperCampaign camp) {
        CallLog cl = new CallLog();
                
        // The call's own trunk is used first; only when it is null does the first entry of the
        // campaign's trunk list take its place, cast to Trunk.
        Trunk t = hp.getTrunk();
        if (t==null)
            t = (Trunk) camp.getCampaign().getTrunk_list().get(0);

        // The list comes from the call record's getListId, so hp.getCr() must return a record
        // before this line runs.
        cl.setList(hp.getCr().getListId());
        cl.setCall(hp.getCr());
        cl.setTrunk(t);
        cl.setHopperCampaign(camp);
        cl.setStatusCode(hp.getState());
        cl.setStatusExt(hp.getStatusExt());
        cl.setAstChannel(hp.getAstChannel());
        cl.setAstUnique(hp.getAstUnique());
        cl.setnRetry(hp.getnRetry());
        cl.setWombatId(hp.getHcId());
        cl.setSubEp(hp.getSubEp());
        cl.setBridgedChannel(hp.getBridgedChannel());
        
        
        // viene ricalcolato
        long schedule = hp.getTst_schedule();        
        long originate = hp.getTst_originate();
        long connect = hp.getTst_connect();
        long terminate = hp.getTst_terminate();
        
        // With no schedule time, the current time is used as the start.
        if (schedule==0) {
            schedule = new Date().getTime();
        }
        
        // Each part starts at 0, so a part whose time stamps are missing stays 0.
        long atWaitPre = 0;
        long atWaitAfter=0;
        long atTalk=0;
        
        // Without an originate time, the whole delay until connect counts as waiting after. E.g.
        // schedule 1000, originate 1500, connect 4000 gives waitPre 500 and waitAfter 2500.
        if (originate>0) {
            atWaitPre = originate - schedule;
            atWaitAfter = connect - originate;
        } else {
            atWaitAfter = connect - schedule;
        }
        
        // Talk stays 0 unless both a connect and a terminate time exist.
        if (terminate>0 && connect>0)
            atTalk = terminate-connect;
        
        // schedule is handed to Date as epoch milliseconds, matching the fallback to the current
        // time above.
        cl.setAttempted(new Date(schedule));
        // Every time goes through pos, so build never stores a negative value. For example,
        // originate 1500 with connect 0 gives waitAfter -1500, which is stored as 0.
        cl.setWaitAfter(pos(atWaitAfter));
        cl.setWaitPre(pos(atWaitPre));
        cl.setTalk(pos(atTalk));
        
        return cl;
    }

    /**
     * Testa il numero. Nel caso sia minore di zero restituisce zero.
     * @param in
     * @return 
     */
    private static int pos(long in) {
        if (in<0) {
            return 0;
        } else {
            return (int)in;
        }
    }
    
    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public CallList getList() {
        return list;
    }

    public void setList(CallList list) {
        this.list = list;
    }

    public CallRecord getCall() {
        return call;
    }

    public void setCall(CallRecord call) {
        this.call = call;
    }

    public Date getAttempted() {
        // Returns a copy; throws if attempted was never set.
        return new Date(attempted.getTime());
    }

    public void setAttempted(Date attempted) {
        this.attempted = attempted;
    }

    public int getWaitSchedule() {
        // The value is clamped again on read because setWaitSchedule, like the other setters,
        // stores negatives unchanged; waitPre and talk are read the same way.
        return pos(waitSchedule);
    }

    public void setWaitSchedule(int waitSchedule) {
        this.waitSchedule = waitSchedule;
    }

    public int getWaitPre() {
        return pos(waitPre);
    }

    public void setWaitPre(int waitPre) {
        this.waitPre = waitPre;
    }

    public int getWaitAfter() {
        // A negative value is reported as 999999 instead of 0, unlike the other times.
        if (waitAfter<0) 
            return 999999; // forziamo errore apposito
        else 
            return waitAfter;
    }

    public void setWaitAfter(int waitAfter) {
        this.waitAfter = waitAfter;
    }

    public int getTalk() {
        return pos(talk);
    }

    public void setTalk(int talk) {
        this.talk = talk;
    }

    public Trunk getTrunk() {
        return trunk;
    }

    public void setTrunk(Trunk trunk) {
        this.trunk = trunk;
    }

    public HopperState getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HopperState statusCode) {
        this.statusCode = statusCode;
    }

    public String getAstUnique() {
        return astUnique;
    }

    public void setAstUnique(String astUnique) {
        this.astUnique = astUnique;
    }

    public String getAstChannel() {
        return astChannel;
    }

    public void setAstChannel(String astChannel) {
        this.astChannel = astChannel;
    }

    public HopperCampaign getHopperCampaign() {
        return campaign;
    }

    public void setHopperCampaign(HopperCampaign campaign) {
        this.campaign = campaign;
    }

    /**
     * build copies the retry count from the hopper call.
     */
    public int getnRetry() {
        return nRetry;
    }

    public void setnRetry(int nRetry) {
        this.nRetry = nRetry;
    }

    public String getStatusExt() {
        return statusExt;
    }

    public void setStatusExt(String statusExt) {
        this.statusExt = statusExt;
    }

    
    public int getNextRetry() {
        return nextRetry;
    }

    public void setNextRetry(int nextRetry) {
        this.nextRetry = nextRetry;
    }

    @Override
    public String toString() {
        // Needs call set, or this throws.
        return "CallLog_#"+getCall().getNumber()+
                "_T:"+getWaitPre()+"/"+getWaitAfter()+"/"+getTalk();
    }    
    
    /**
     * Needs campaign, list, call, trunk and attempted set; any null one throws here.
     */
    public CallLogDto asDTO() {
        CallLogDto r = new CallLogDto();
        // Each linked object is passed through its own asDTO method, so campaign, list, call and
        // trunk must all be set.
        r.setLogId(getLogId());
        r.setCampaign(getHopperCampaign().getCampaign().asDTO());
        r.setListId(getList().asDTO());
        r.setCallId(getCall().asDTO());
        r.setAttempted(getAttempted());
        // The times are read through the getters, so the DTO gets clamped values: a negative
        // waitPre or talk becomes 0, and a negative waitAfter becomes 999999.
        r.setWaitPre(getWaitPre());
        r.setWaitAfter(getWaitAfter());
        r.setTalk(getTalk());
        r.setTrunk(getTrunk().asDTO());
        r.setStatusCode(getStatusCode());
        r.setAstUnique(getAstUnique());
        r.setAstChannel(getAstChannel());
        r.setnRetry(getnRetry());
        r.setNextRetry(getNextRetry());
        r.setStatusExt(getStatusExt());
        
        // Run name and start come from the hopper campaign itself, while the campaign DTO above
        // comes from the campaign it wraps.
        r.setRunName(getHopperCampaign().getHopName());
        r.setRunStarted(getHopperCampaign().getCreatedOn());
        r.setSubEp(getSubEp());
        r.setBridgedChannel(getBridgedChannel());
        
        return r;        
    }

    public int getWombatId() {
        return wombatId;
    }

    public void setWombatId(int wombatId) {
        this.wombatId = wombatId;
    }

    /**
     * Both subEp and bridgedChannel start empty, and build fills them from the hopper call.
     */
    public String getSubEp() {
        return subEp;
    }

    public void setSubEp(String subEp) {
        this.subEp = subEp;
    }

    public String getBridgedChannel() {
        return bridgedChannel;
    }

    public void setBridgedChannel(String bridgedChannel) {
        this.bridgedChannel = bridgedChannel;
    }
    
    
    
}
