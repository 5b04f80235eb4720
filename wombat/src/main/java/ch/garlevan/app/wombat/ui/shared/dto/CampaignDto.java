/*
 * Carries one campaign's settings as a GWT RPC serializable object, with system columns inherited
 * from BaseSysColsDTO and the security key that KeyProtected requires. Many getters pass their
 * field through the inherited bon helper, while the others return the raw field, so those may give
 * back whatever was last set, null included. validate() reads fields only through the getters and
 * checks them in a fixed order, returning the first failing message key or an empty string when
 * every check passes. The private helpers isValidTime, isValidDow and isValidHttp serve validate,
 * and the numeric parsing inside them goes through cint.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.enums.AmdMode;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignLogging;
import ch.garlevan.app.wombat.ui.shared.enums.EmailEvents;
import ch.garlevan.app.wombat.ui.shared.enums.PredictiveModel;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CampaignDto extends BaseSysColsDTO implements DTO, IsSerializable, KeyProtected {

    private Integer campaignId = null;
    private String name = "";
    /**
     * Null by default; validate requires a value from 1 to 100 inclusive.
     */
    private Integer priority = null;
    private RunMode pace = RunMode.RUNNABLE;
    /**
     * Null by default; validate rejects any value below 500.
     */
    private Integer dial_timeout = null;
    private String dial_clid = "";
    private String dial_account = "";
    private String dial_pres = "";
    private CampaignLogging addlLogging = CampaignLogging.NO;
    private Integer pauseWhenFinished = 0;
    /**
     * Both times start empty, which isValidTime rejects, so validate fails with cdto_starttime
     * until a six-character time is set.
     */
    private String timeStartHr = "";
    private String timeEndHr = "";
    /**
     * Empty by default, which validate accepts because isValidDow lets an empty string through.
     */
    private String timeDow = ""; // Days of week, each a digit from 1 to 7
    /**
     * Null by default; getMaxCallLength reports null as 0.
     */
    private Integer maxCallLength = null;
    private  Integer batchSize = 0;
    private String httpNotify = "";
    private String loggingAlias = "";
    private String securityKey = "";
    private Boolean autopause = false;
    private String agentClid = "";
    private String emailAddresses = "";
    private EmailEvents emailEvents = EmailEvents.NO;
    private double initialBoostFactor = 1.0;
    private PredictiveModel initialPredictiveModel = PredictiveModel.OFF;
    private AmdMode amdTracking = AmdMode.OFF;
    private String amdParams = "";
    private String amdAudioFile = "";
    private String amdFaxFile = "";
    private String campaignVars = "";
    private String loggingQmVars = "";

    public Integer getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * Passes the field through the inherited bon, as the other bon getters do; validate calls
     * length() on this result to detect an empty name.
     */
    public String getName() {
        return bon(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLoggingAlias() {
        return bon(loggingAlias);
    }

    public void setLoggingAlias(String loggingAlias) {
        this.loggingAlias = loggingAlias;
    }

    public Integer getPriority() {
        return bon(priority);
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public RunMode getPace() {
        return pace;
    }

    public void setPace(RunMode pace) {
        this.pace = pace;
    }

    public Integer getDial_timeout() {
        return bon(dial_timeout);
    }

    public void setDial_timeout(Integer dial_timeout) {
        this.dial_timeout = dial_timeout;
    }

    public String getDial_clid() {
        return bon(dial_clid);
    }

    public void setDial_clid(String dial_clid) {
        this.dial_clid = dial_clid;
    }

    public String getDial_account() {
        return bon(dial_account);
    }

    public void setDial_account(String dial_account) {
        this.dial_account = dial_account;
    }

    public String getDial_pres() {
        return bon(dial_pres);
    }

    public void setDial_pres(String dial_pres) {
        this.dial_pres = dial_pres;
    }

    public CampaignLogging getAddlLogging() {
        return addlLogging;
    }

    public void setAddlLogging(CampaignLogging addlLogging) {
        this.addlLogging = addlLogging;
    }

    /**
     * Get the security key
     * @return the security key
     */
    @Override
    public String getSecurityKey() {
        return securityKey;
    }

    /**
     * Set the security key
     * @param key
     */
    @Override
    public void setSecurityKey(String key) {
        // Null is stored as an empty string, so this setter never leaves the key null.
        if (key == null) {
            this.securityKey = "";
        } else {
            this.securityKey = key;
        }
    }

    /**
     * Each check returns at once, so only the first problem is reported: a campaign with an empty
     * name and a bad URL gets cdto_mustenter, and an empty result means all checks passed.
     */
    public String validate() {
        // checks the bare minimum fields for a campaign
        if (getName().length() == 0) {
            return "cdto_mustenter"; // name
        }

        // Bounds are inclusive: 1 and 100 pass, 0 and 101 return cdto_setpriority.
        int i = getPriority();
        if (i < 1 || i > 100) {
            return "cdto_setpriority";
        }

        // Reuses i for the dial timeout; 499 fails and 500 passes, with no upper limit.
        i = getDial_timeout();
        if (i < 500) {
            return "cdto_dialtimeout";
        }

        if (!isValidTime(getTimeStartHr())) {
            return "cdto_starttime";
        }
        if (!isValidTime(getTimeEndHr())) {
            return "cdto_endtime";
        }

        if (!isValidDow(getTimeDow())) {
            return "cdto_dowformat";
        }

        if (!isValidHttp(getHttpNotify())) {
            return "cdto_validurl";
        }

        return "";
    }

    /**
     * Requires exactly six characters read as HHMMSS, with hours up to 23 and minutes and seconds
     * up to 59: 235959 passes, 240000 fails on the hour and 0930 fails on length.
     */
    private boolean isValidTime(String t) {
        if (t == null) {
            return false;
        }
        if (t.length() != 6) {
            return false;
        }

        int h = cint(t.substring(0, 2));
        int m = cint(t.substring(2, 4));
        int s = cint(t.substring(4, 6));

        if (h > 23) {
            return false;
        }
        if (m > 59) {
            return false;
        }
        if (s > 59) {
            return false;
        }

        return true;
    }

    /**
     * At most seven characters are allowed and each is parsed alone, so 135 passes and 8 fails,
     * and a letter, which cint turns into 0, also fails; an empty string passes because the loop
     * never runs.
     */
    private boolean isValidDow(String s) {
        // every character must be a digit from 1 to 7
        if (s == null) {
            return false;
        }
        if (s.length() > 7) {
            return false;
        }

        for (int i = 0; i < s.length(); i++) {
            int x = cint(s.substring(i, i + 1));
            if (x < 1 || x > 7) {
                return false;
            }
        }

        return true;
    }

    /**
     * We use a very simple naive parser to avoid
     * disaster. The empty string is accepted as valid.
     * @param text
     * @return true if the url looks good.
     */
    private boolean isValidHttp(String text) {
        if (text == null) {
            return true;
        }
        if (text.trim().length() == 0) {
            return true;
        }
        if (text.startsWith("http://")) {
            return true;
        }
        if (text.startsWith("https://")) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, so callers see unparsable text as the
     * number 0 rather than as an exception.
     */
    private int cint(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Integer getPauseWhenFinished() {
        return pauseWhenFinished;
    }

    public void setPauseWhenFinished(Integer pauseWhenFinished) {
        this.pauseWhenFinished = pauseWhenFinished;
    }

    /**
     * Returns the raw field; validate passes it to isValidTime, which rejects null.
     */
    public String getTimeStartHr() {
        return timeStartHr;
    }

    public void setTimeStartHr(String timeStartHr) {
        this.timeStartHr = timeStartHr;
    }

    public String getTimeEndHr() {
        return timeEndHr;
    }

    public void setTimeEndHr(String timeEndHr) {
        this.timeEndHr = timeEndHr;
    }

    public String getTimeDow() {
        return timeDow;
    }

    public void setTimeDow(String timeDow) {
        this.timeDow = timeDow;
    }

    /**
     * Maps the default null to 0; the setter takes a primitive int, so once it is called the field
     * is never null again.
     */
    public int getMaxCallLength() {
        if (maxCallLength == null) {
            return 0;
        }
        return maxCallLength;
    }

    public void setMaxCallLength(int maxCallLength) {
        this.maxCallLength = maxCallLength;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public String getHttpNotify() {
        return httpNotify;
    }

    public void setHttpNotify(String httpNotify) {
        this.httpNotify = httpNotify;
    }

    public Boolean getAutopause() {
        return autopause;
    }

    /**
     * Takes a primitive, so through this setter the Boolean field can only become true or false;
     * it starts as false.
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
        return bon(emailAddresses);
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

    public void setInitialPredictiveModel(PredictiveModel initialPredictiveModel) {
        this.initialPredictiveModel = initialPredictiveModel;
    }

    /**
     * Falls back to AmdMode.OFF when the field is null, which the setter allows.
     */
    public AmdMode getAmdTracking() {
        return amdTracking == null ? AmdMode.OFF : amdTracking;
    }

    public void setAmdTracking(AmdMode amdTracking) {
        this.amdTracking = amdTracking;
    }

    public String getAmdParams() {
        return bon(amdParams);
    }

    public void setAmdParams(String amdParams) {
        this.amdParams = amdParams;
    }

    public String getAmdAudioFile() {
        return bon(amdAudioFile);
    }

    public void setAmdAudioFile(String amdAudioFile) {
        this.amdAudioFile = amdAudioFile;
    }

    public String getAmdFaxFile() {
        return bon(amdFaxFile);
    }

    public void setAmdFaxFile(String amdFaxFile) {
        this.amdFaxFile = amdFaxFile;
    }

    public String getCampaignVars() {
        return bon(campaignVars);
    }

    public void setCampaignVars(String campaignVars) {
        this.campaignVars = campaignVars;
    }

    /**
     * Returns the raw field without bon, so whatever was last set, null included, comes back
     * unchanged.
     */
    public String getLoggingQmVars() {
        return loggingQmVars;
    }

    public void setLoggingQmVars(String loggingQmVars) {
        this.loggingQmVars = loggingQmVars;
    }

}
