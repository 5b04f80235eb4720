package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignDto;
import ch.garlevan.app.wombat.ui.shared.dto.KeyProtected;
import ch.garlevan.app.wombat.ui.shared.enums.AmdMode;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignLogging;
import ch.garlevan.app.wombat.ui.shared.enums.CmpOpen;
import ch.garlevan.app.wombat.ui.shared.enums.EmailEvents;
import ch.garlevan.app.wombat.ui.shared.enums.PredictiveModel;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.msg.CheckOpeningHourMsg;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.srvHib.containers.SysCols;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A campaign groups a few parameters that define
 * how a group of calls will need to be placed.
 */
public class Campaign extends SysCols implements KeyProtected {

    private int campaignId = 0;
    /**
     * Name of the campaign. Purely for descriptive purposes
     */
    private String name = "";
    /**
     * Priority of the campaign. The higher, the better.
     */
    private int priority = 0;
    /**
     * Running mode
     */
    private RunMode pace = RunMode.RUNNABLE;
    /**
     * List of trunks for outbound rate calls
     */
    private List<Trunk> trunk_list = new ArrayList<Trunk>();
    /**
     * List of endpoints for connection back to an agent.
     */
    private List<EndPoint> ep_list = new ArrayList<EndPoint>();
    /**
     * List of call lists used.
     */
    private List<CampaignsCallList> cl_list = new ArrayList<CampaignsCallList>();
    /**
     * Reschedule list. Rules about rescheduling the events are kept in here
     */
    private List<RescheduleRule> rs_rule_list = new ArrayList<RescheduleRule>();
    /**
     * Opening hour rule list.
     */
    private List<CampaignsOpeningHour> oh_rule_list = new ArrayList<CampaignsOpeningHour>();
    /**
     * How long should the campaign call for
     */
    private int dial_timeout = 30000; // 30 seconds
    /**
     * Designated CallerID.
     */
    private String dial_clid = "";
    /**
     * Designated user account.
     */
    private String dial_account = "";
    /**
     * Carried into equals, hashCode and the DTO like the other dial settings.
     */
    private String dial_pres = "";
    /**
     * Additional logging events
     */
    private CampaignLogging addlLogging = CampaignLogging.NO;
    /**
     * Flag that turns a campaign off after the last
     * call attempt has been dialed.
     */
    private boolean pauseWhenFinished = false;
    /**
     * Calls can be placed starting from this hour, HHMMSS format
     */
    private String timeStartHr = "000000";
    /**
     * Calls should go on till this hour, HHMMSS format
     */
    private String timeEndHr = "235959";
    /**
     * Calls should be placed only in any of these days. Format: 1234567 could be 23456 (Mon through Fri)
     */
    private String timeDow = "1234567";
    /**
     * Specifies the limit for a call in milliseconds
     */
    private int maxCallLength = 0;
    /**
     * How big is the campaign batch size. Defaults to 100
     */
    private int batchSize = 100;
    /**
     * HTTP notify URL to be called for this campaign
     */
    private String httpNotify = "";

    /**
     * Alias to be used to refer to the campaign when logging to the QueueManager
     */
    private String loggingAlias = "";

    /**
     * Security key for the campaign.
     */
    private String securityKey = "";

    private boolean autopause = false;

    /**
     * CallerID to be used to send a message to the agents
     */
    private String agentClid = "";

    /**
     * List of e-mail addresses to be notified
     */
    private String emailAddresses = "";
    /**
     * Events to be notified by e-mail
     */
    private EmailEvents emailEvents = EmailEvents.NO;

    /**
     * Initial boost factor
     */
    private double initialBoostFactor = 1.0;

    private PredictiveModel initialPredictiveModel = PredictiveModel.OFF;

    /**
     * Tracking method used
     */
    private AmdMode amdTracking = AmdMode.OFF;
    /**
     * Parameters passed to the AMD call
     */
    private String amdParams = "";

    /**
     * Audiofile for AMD message
     */
    private String amdAudioFile = "";
    /**
     * Audiofile for AMD fax transfer.
     */
    private String amdFaxFile = "";

    /**
     * List of campaign vars
     */
    private String campaignVars = "";

    /**
     * List of Qmanager logging vars used
     */
    private String loggingQmVars = "";

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public RunMode getPace() {
        return pace;
    }

    public void setPace(RunMode pace) {
        this.pace = pace;
    }

    public List<Trunk> getTrunk_list() {
        return trunk_list;
    }

    public void setTrunk_list(List<Trunk> trunk_list) {
        this.trunk_list = trunk_list;
    }

    public List<EndPoint> getEp_list() {
        return ep_list;
    }

    public void setEp_list(List<EndPoint> ep_list) {
        this.ep_list = ep_list;
    }

    /**
     * Drops null entries in place, so the same list instance is returned and callers holding a
     * reference see the cleaned contents. The list is only rewritten when a null was found.
     */
    public List<CampaignsCallList> getCl_list() {
        boolean needsCleaning = false;
        List<CampaignsCallList> cleanedList = new ArrayList<CampaignsCallList>();
        for (CampaignsCallList x : cl_list) {
            if (x != null) {
                cleanedList.add(x);
            } else {
                needsCleaning = true;
            }
        }
        if (needsCleaning) {
            cl_list.clear();
            cl_list.addAll(cleanedList);
        }
        return cl_list;
    }

    public void setCl_list(List<CampaignsCallList> cl_list) {
        this.cl_list = cl_list;
    }

    public int getDial_timeout() {
        return dial_timeout;
    }

    public void setDial_timeout(int dial_timeout) {
        this.dial_timeout = dial_timeout;
    }

    public String getDial_clid() {
        return dial_clid;
    }

    public void setDial_clid(String dial_clid) {
        this.dial_clid = dial_clid;
    }

    public String getDial_account() {
        return dial_account;
    }

    public void setDial_account(String dial_account) {
        this.dial_account = dial_account;
    }

    public String getDial_pres() {
        return dial_pres;
    }

    public void setDial_pres(String dial_pres) {
        this.dial_pres = dial_pres;
    }

    public String getLoggingAlias() {
        // A null alias reads as "", so getQmLoggingName falls back to the campaign name.
        return loggingAlias == null ? "" : loggingAlias;
    }

    public void setLoggingAlias(String loggingAlias) {
        this.loggingAlias = loggingAlias;
    }

    @Override
    public String getSecurityKey() {
        return securityKey;
    }

    /**
     * Null is stored as an empty string, as in Trunk.
     */
    @Override
    public void setSecurityKey(String securityKey) {
        if (securityKey == null)
            this.securityKey = "";
        else
            this.securityKey = securityKey;
    }

    public List<RescheduleRule> getRs_rule_list() {
        return rs_rule_list;
    }

    public void setRs_rule_list(List<RescheduleRule> rs_rule_list) {
        this.rs_rule_list = rs_rule_list;
    }

    public CampaignLogging getAddlLogging() {
        return addlLogging;
    }

    public void setAddlLogging(CampaignLogging addlLogging) {
        this.addlLogging = addlLogging;
    }

    /**
     * Gets the pauseWhenFinished flag status
     */
    public boolean isPauseWhenFinished() {
        return pauseWhenFinished;
    }

    /**
     * Sets the status of the pauseWhenFinished flag.
     */
    public void setPauseWhenFinished(boolean pauseWhenFinished) {
        this.pauseWhenFinished = pauseWhenFinished;
    }

    // Factory shortcuts
    public static Campaign build(int campaignId, String name, int priority, RunMode pace, String securityKey) {
        Campaign c = new Campaign();
        c.setCampaignId(campaignId);
        c.setName(name);
        c.setPriority(priority);
        c.setPace(pace);
        c.setSecurityKey(securityKey);
        return c;
    }

    /**
     * Same as the five-argument build, with an empty security key.
     */
    public static Campaign build(int campaignId, String name, int priority, RunMode pace) {
        return build(campaignId, name, priority, pace, "");
    }

    /**
     * Returns this so several links can be chained.
     */
    public Campaign link(Trunk t) {
        getTrunk_list().add(t);
        return this;
    }

    public Campaign link(EndPoint e) {
        getEp_list().add(e);
        return this;
    }

    public Campaign link(RescheduleRule r) {
        getRs_rule_list().add(r);
        return this;
    }

    @Override
    public String toString() {
        return "C:" + this.getName()
                + " PRI:" + this.getPriority()
                + " S:" + this.getPace()
                + " ["
                + this.getTrunk_list().size()
                + " tk, "
                + this.getEp_list().size()
                + " ep"
                + "]";
    }

    /**
     * Returns the list size after adding, which is the 1-based position of x. Unlike getCl_list,
     * this does not filter null.
     */
    public int addCl(CampaignsCallList x) {
        cl_list.add(x);
        return cl_list.size();
    }

    public int addEp(EndPoint x) {
        ep_list.add(x);
        return ep_list.size();
    }

    public int addTrunk(Trunk x) {
        trunk_list.add(x);
        return trunk_list.size();
    }

    /**
     * Equality covers name, priority, pace, the pause-when-finished flag and the dial, security and
     * agent settings. campaignId, lists and schedule fields are not compared.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Campaign)) {
            return false;
        } else {
            Campaign c = (Campaign) other;
            if ((this.name == null) ? (c.getName() != null) : !this.name.equals(c.name)) {
                return false;
            } else if (this.priority != c.priority) {
                return false;
            } else if (this.pace != c.pace) {
                return false;
            } else if (this.dial_timeout != c.dial_timeout) {
                return false;
            } else if ((this.dial_clid == null) ? (c.dial_clid != null) : !this.dial_clid.equals(c.dial_clid)) {
                return false;
            } else if ((this.dial_account == null) ? (c.dial_account != null) : !this.dial_account.equals(c.dial_account)) {
                return false;
            } else if ((this.dial_pres == null) ? (c.dial_pres != null) : !this.dial_pres.equals(c.dial_pres)) {
                return false;
            } else if ((this.securityKey == null) ? (c.securityKey != null) : !this.securityKey.equals(c.securityKey)) {
                return false;
            } else if ((this.agentClid == null) ? (c.agentClid != null) : !this.agentClid.equals(c.agentClid)) {
                return false;
            } else if (this.autopause != c.autopause) {
                return false;
            } else if (this.pauseWhenFinished != c.pauseWhenFinished) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 41 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 41 * hash + this.priority;
        hash = 41 * hash + (this.pace != null ? this.pace.hashCode() : 0);
        hash = 41 * hash + this.dial_timeout;
        hash = 41 * hash + (this.dial_clid != null ? this.dial_clid.hashCode() : 0);
        hash = 41 * hash + (this.dial_account != null ? this.dial_account.hashCode() : 0);
        hash = 41 * hash + (this.dial_pres != null ? this.dial_pres.hashCode() : 0);
        hash = 41 * hash + (this.pauseWhenFinished ? 1 : 2);
        hash = 41 * hash + (this.securityKey != null ? this.securityKey.hashCode() : 0);
        hash = 41 * hash + (this.agentClid != null ? this.agentClid.hashCode() : 0);
        hash = 41 * hash + (this.autopause ? 7 : 3);
        return hash;
    }

    /**
     * pauseWhenFinished travels as 1 or 0. The security columns are copied last through
     * KeySecurity.
     */
    public CampaignDto asDTO() {
        CampaignDto c = new CampaignDto();
        c.setCampaignId(this.getCampaignId());
        c.setName(this.getName());
        c.setPriority(this.getPriority());
        c.setPace(this.getPace());
        c.setDial_timeout(this.getDial_timeout());
        c.setDial_clid(this.getDial_clid());
        c.setDial_account(this.getDial_account());
        c.setDial_pres(this.getDial_pres());
        c.setAddlLogging(this.getAddlLogging());
        c.setPauseWhenFinished(this.isPauseWhenFinished() ? 1 : 0);
        c.setTimeStartHr(getTimeStartHr());
        c.setTimeEndHr(getTimeEndHr());
        c.setTimeDow(this.getTimeDow());
        c.setMaxCallLength(this.getMaxCallLength());
        c.setBatchSize(this.getBatchSize());
        c.setHttpNotify(this.getHttpNotify());
        c.setLoggingAlias(this.getLoggingAlias());
        c.setSecurityKey(this.getSecurityKey());
        c.setAutopause(this.getAutopause());
        c.setAgentClid(this.getAgentClid());
        c.setEmailEvents(this.getEmailEvents());
        c.setEmailAddresses(this.getEmailAddresses());
        c.setInitialBoostFactor(this.getInitialBoostFactor());
        c.setInitialPredictiveModel(this.getInitialPredictiveModel());
        c.setCampaignVars(this.getCampaignVars());

        c.setAmdTracking(this.getAmdTracking());
        c.setAmdParams(this.getAmdParams());
        c.setAmdAudioFile(this.getAmdAudioFile());
        c.setAmdFaxFile(this.getAmdFaxFile());
        c.setLoggingQmVars(this.getLoggingQmVars());

        KeySecurity.loadSysColsToDto(this, c);
        return c;
    }

    /**
     * @return the start time for the campaign
     */
    public String getTimeStartHr() {
        return timeStartHr;
    }

    /**
     * @param timeStartHr the start time for the campaign
     */
    public void setTimeStartHr(String timeStartHr) {
        this.timeStartHr = timeStartHr;
    }

    /**
     * @return the close time for the campaign
     */
    public String getTimeEndHr() {
        return timeEndHr;
    }

    /**
     * @param timeEndHr close time for the campaign
     */
    public void setTimeEndHr(String timeEndHr) {
        this.timeEndHr = timeEndHr;
    }

    /**
     * @return a String with the days of the week over the campaign can run
     */
    public String getTimeDow() {
        return timeDow;
    }

    /**
     * @param timeDow String with the days of the week to be set
     */
    public void setTimeDow(String timeDow) {
        this.timeDow = timeDow;
    }

    /**
     * @return the time limit for a call in milliseconds
     */
    public int getMaxCallLength() {
        return maxCallLength;
    }

    /**
     * @param maxCallLength the time limit for a call in milliseconds
     */
    public void setMaxCallLength(int maxCallLength) {
        this.maxCallLength = maxCallLength;
    }

    /**
     * @return the size for a batch of call list
     */
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * @param batchSize the size for a batch of call list
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * @return the URL for the http call
     */
    public String getHttpNotify() {
        return httpNotify;
    }

    /**
     * @param httpNotify the URL for the http call
     */
    public void setHttpNotify(String httpNotify) {
        this.httpNotify = httpNotify;
    }

    /**
     * return true if at the moment described by "date" there are
     * no opening hour rules and no time limitations I.E. the campaign will
     * be running 24h/7 or it has opening hour rules and it's open at that hour.
     * The default is to be always open.
     */
    public boolean isAllowedHour(Date date) {
        return isAllowedHour_(date).state.isOpen;
    }

    /**
     * Returns the state with its reason, checked in this order: time window, day of week, then
     * opening-hour rules. Time is taken from the JVM default time zone.
     */
    public CheckOpeningHourMsg.OpeningHourResult isAllowedHour_(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        int mn = cal.get(Calendar.MINUTE);
        int sc = cal.get(Calendar.SECOND);
        // Packs the time as an HHMMSS number to compare with timeStartHr and timeEndHr. Example:
        // 14:05:09 gives 140509. With the defaults "000000" and "235959" the window spans 0 to
        // 235959.
        int curTime = hr * 100 * 100 + mn * 100 + sc;
        int start = U.cint(getTimeStartHr());
        int end = U.cint(getTimeEndHr());
        // First check the absolute limit
        if (curTime < start) {
            return CheckOpeningHourMsg.OpeningHourResult.build(date, CmpOpen.CLOSE_HOUR,"");
        } else {
            if (curTime > end) {
                return CheckOpeningHourMsg.OpeningHourResult.build(date, CmpOpen.CLOSE_HOUR,"");
            } else {
                // Calendar numbers days from Sunday=1 to Saturday=7, so timeDow uses the same
                // digits; "23456" means Monday to Friday.
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                if (!getTimeDow().contains("" + dow)) {
                    return CheckOpeningHourMsg.OpeningHourResult.build(date, CmpOpen.CLOSE_DAY,"");
                } else {
                    // Now scan the opening hour rules.
                    // If none exists, the default is to be open.
                    CmpOpen state = CmpOpen.OPEN;
                    String ruleName = "";
                    // The first rule that reports a match decides OPEN_RULE or CLOSE_RULE. When no
                    // rule matches, the result is the default mode and name of the last rule
                    // scanned; with an empty list it stays OPEN with no name.
                    for (CampaignsOpeningHour cl : getOh_rule_list()) {
                        OpeningHour rule = cl.getRule();
                        state = rule.defaultModeOpen() ? CmpOpen.DEFAULT_OPEN : CmpOpen.DEFAULT_CLOSE;
                        ruleName = rule.getName();
                        boolean open = rule.isOpen(cal);
                        if (rule.matchFound()) {
                            String cmpName = rule.getName() + " / " + rule.getMatchName();
                            return CheckOpeningHourMsg.OpeningHourResult.build(date, (open ? CmpOpen.OPEN_RULE : CmpOpen.CLOSE_RULE), cmpName);
                        }
                    }
                    return CheckOpeningHourMsg.OpeningHourResult.build(date, state, ruleName);
                }
            }
        }
    }

    /**
     * Check if the campaign is open now
     */
    public boolean isAllowedNow() {
        return isAllowedHour(new Date());
    }

    /**
     * Return a friendly name for the QueueManager logging.
     */
    public String getQmLoggingName() {
        // The alias wins when it is non-empty; otherwise the campaign name is used.
        if (getLoggingAlias().length() > 0) {
            return getLoggingAlias();
        } else {
            return getName();
        }
    }

    /**
     * Returns the autopause flag
     */
    public boolean getAutopause() {
        return autopause;
    }

    /**
     * Sets the autopause flag
     */
    public void setAutopause(boolean autopause) {
        this.autopause = autopause;
    }

    public String getAgentClid() {
        return agentClid;
    }

    public void setAgentClid(String agentClid) {
        this.agentClid = agentClid;
    }

    public String getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(String emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public EmailEvents getEmailEvents() {
        return emailEvents;
    }

    public void setEmailEvents(EmailEvents emailEvents) {
        this.emailEvents = emailEvents;
    }

    public double getInitialBoostFactor() {
        return initialBoostFactor;
    }

    public void setInitialBoostFactor(double initialBoostFactor) {
        this.initialBoostFactor = initialBoostFactor;
    }

    public PredictiveModel getInitialPredictiveModel() {
        return initialPredictiveModel;
    }

    public void setInitialPredictiveModel(PredictiveModel initialModel) {
        this.initialPredictiveModel = initialModel;
    }

    public AmdMode getAmdTracking() {
        return amdTracking;
    }

    public void setAmdTracking(AmdMode amdTracking) {
        this.amdTracking = amdTracking;
    }

    public String getAmdParams() {
        return amdParams;
    }

    public void setAmdParams(String amdParams) {
        this.amdParams = amdParams;
    }

    public String getAmdAudioFile() {
        return amdAudioFile;
    }

    public void setAmdAudioFile(String amdAudioFile) {
        this.amdAudioFile = amdAudioFile;
    }

    public String getAmdFaxFile() {
        return amdFaxFile;
    }

    public void setAmdFaxFile(String amdFaxFile) {
        this.amdFaxFile = amdFaxFile;
    }

    public String getCampaignVars() {
        return campaignVars;
    }

    public void setCampaignVars(String campaignVars) {
        this.campaignVars = campaignVars;
    }

    public List<DispositionRule> getDisp_rule_list() {
        return disp_rule_list;
    }

    public void setDisp_rule_list(List<DispositionRule> disp_rule_list) {
        this.disp_rule_list = disp_rule_list;
    }

    private List<DispositionRule> disp_rule_list = new ArrayList<DispositionRule>();

    public List<CampaignsOpeningHour> getOh_rule_list() {
        return oh_rule_list;
    }

    public void setOh_rule_list(List<CampaignsOpeningHour> list) {
        this.oh_rule_list = list;
    }

    public String getLoggingQmVars() {
        return loggingQmVars;
    }

    public void setLoggingQmVars(String loggingVars) {
        this.loggingQmVars = loggingVars;
    }

}
