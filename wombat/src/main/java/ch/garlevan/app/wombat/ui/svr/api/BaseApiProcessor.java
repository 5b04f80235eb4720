/*
 * Shared base for the API processors. Subclasses parse their request and call the lookup helpers
 * for campaigns, hopper campaigns, call lists and the Wombat process PID against the Hibernate
 * session. They record the outcome with one of the setResponse methods, and getResponseMessages
 * copies that description and status onto the subclass's message. The name helpers trim input and
 * reject empty or over-long names with IllegalArgumentException, which the lookups also throw for
 * zero or several matches. Temporary messaging queues let a processor wait for replies from the
 * Wombat process.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.messages.MsgDumpJson;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.enums.WbtSyslogEnum;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srvHib.containers.LHSysLog;
import ch.garlevan.tpf.gwt.srvHib.containers.LHUser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public abstract class BaseApiProcessor extends WombatHibernateProcessor {
    
    MessagingConsole mc = MessagingConsole.getConsole();
    /**
     * Each call to getResponseMessages appends the message to this same list again.
     */
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    // Response stuff
    SvcStatus resp_svcStatus       = null;
    String    resp_descr           = "";
    /**
     * Only CONTENT_JSON changes how getResponseMessages builds htmlOut; any other value makes it
     * prefix the status.
     */
    String    resp_contentType     = "text/html";
    
    final String CONTENT_JSON = "application/json";
    
    abstract public TpfMsg getResponseMsg();
    
    /**
     * Settings for API calls that need a database connection but neither a user session nor a
     * login.
     */
    public static ProcessorNeeds processorWithDbNoSession() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession  = false;
        pn.userMustBeloggedIn   = false;
        pn.requiresDbConnection = true;
        return pn;
    }
    
    public Campaign fetchCampaignByName(String s) {
        // The static overload cleans the name again; trimming twice gives the same result.
        s = cleanupCampaignName(s);
        return fetchCampaignByName(this.hibSess, s);
    }
    
    /**
     * Returns exactly one match; zero or several matches throw, so this never returns null.
     */
    static public Campaign fetchCampaignByName(Session ssn, String s) {
        s = cleanupCampaignName(s);
        Query q = ssn.createQuery("from Campaign c where c.name = :name").setString("name", s);
        List r = q.list();
        if (r.size() == 1) {
            return (Campaign) r.get(0);
        }
        throw new IllegalArgumentException("Found #" + r.size() + " entries for campaign " + s);
    }
    
    public boolean doesCampaignNameExist(String s) {
        try {
            // Gives true only for exactly one matching campaign; no match, duplicates or an
            // invalid name all raise IllegalArgumentException and give false.
            return fetchCampaignByName(s) != null;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }
    
    public HopperCampaign fetchLiveHopperCampaign(Campaign c) {
        // A live hopper campaign is one whose run mode is neither COMPLETED nor REMOVE, and the
        // campaign must have exactly one of them.
        Query q = this.hibSess.createQuery(
                "  from HopperCampaign hc " +
                "  where hc.campaign = :camp and hc.runMode != 'COMPLETED' " +
                "  and hc.runMode != 'REMOVE' " +
                "  "
                
        ).setEntity("camp", c);
        List r = q.list();
        if (r.size() == 1) {
            return (HopperCampaign) r.get(0);
        }
        throw new IllegalArgumentException("Found #" + r.size() + " HopperCampaign entries for campaign " + c.toString());
    }

    
    public CallList fetchCallListByName(String s) {
        s = cleanupListName(s);
        // fetch the list by name
        Criteria criteria = hibSess.createCriteria(ch.garlevan.app.wombat.dialer.containers.CallList.class);
        Criterion byName = Restrictions.eq("name",s);
        criteria.add(byName);
        List found = criteria.list();
        
        // Unlike the campaign lookup, no match is a normal null result here; only duplicates
        // throw.
        if (found.isEmpty()) {
            return null;
        }
        
        if (found.size() == 1) {
            return (CallList) found.get(0);
        }
        
        throw new IllegalArgumentException("Found #" + found.size() + " entries for CallList " + s);
    }
    
    public CallList fetchExistingCallListByName(String s) {
        s = cleanupListName(s);
        // Turns the null "not found" result into an IllegalArgumentException that names the list.
        CallList cl = fetchCallListByName(s);
        if (cl == null) {
            throw new IllegalArgumentException("Call List '" + s + "' does not exist");
        }
        return cl;
    }
    
    public void assertCallListDoesNotExist(String s) {
        s = cleanupListName(s);
        CallList x = fetchCallListByName(s);
        if (x != null) {
            throw new IllegalArgumentException("Call List '" + s + "' already exists");
        }
    }
    
    
    public HopperCampaign getHcByCampaignName(String sCampaignName) {
        // Chains name cleanup, the single-campaign lookup and the single-live-hopper lookup, so an
        // exception from any of them passes through to the caller.
        return fetchLiveHopperCampaign(fetchCampaignByName(cleanupCampaignName(sCampaignName)));
    }
    
    public int getHcIdByCampaignName(String campaignName) {
        return getHcByCampaignName(campaignName).getHopId();
    }
    
    /**
     * Fetches a PID by issuing a findByDescription using WD/Wombat 
     */
    public PID getPidWombat() {
        PID w = mc.findByDescription("WD/WOMBAT");
        if (w == null) {
            throw new IllegalArgumentException("The Wombat processor does not seem to be running");
        }
        return w;
    }
    
    public String getTrimNumber(String s) {
        // Only trims the input and does not check the characters; a number made only of spaces is
        // rejected.
        s = s.trim();
        if (s.length() == 0) {
            throw new IllegalArgumentException("The number is empty.");
        }
        return s;
    }
    
    
    
    
    // Standard response handling
    
    @Override
    public List<TpfMsg> getResponseMessages() {
        TpfMsg msg = getResponseMsg();
        msg.responseMessage = this.resp_descr;
        msg.responseStatus  = this.resp_svcStatus;
        
        if (msg instanceof JspMessage) {
            JspMessage j = (JspMessage) msg;
            // JSON bodies carry the bare description; other bodies are the status, then ": ", then
            // the description.
            if (resp_contentType.equals(CONTENT_JSON)) {
                j.htmlOut = resp_descr;
            } else {
                j.htmlOut = resp_svcStatus + ": " + resp_descr;
            }
        }
        this.response.add(msg);
        return this.response;
    }
    
    public void setResponseKO(String s) {
        this.resp_descr = s;
        this.resp_svcStatus = SvcStatus.ERROR;
    }
    
    public void setResponseOK(String s) {
        this.resp_descr = s;
        this.resp_svcStatus = SvcStatus.OK;
    }
    
    public void setResponseJsonOK(Object o) {
        // If serialization fails, the body holds the exception text while the status still says
        // OK.
        this.resp_descr = buildSerializer(o);
        this.resp_svcStatus = SvcStatus.OK;
        this.resp_contentType = CONTENT_JSON;
    }

    public void setResponseJsonOK(String s) {
        this.resp_descr         = s;
        this.resp_svcStatus     = SvcStatus.OK;
        this.resp_contentType    = CONTENT_JSON;
    }
    
    
    
    private String buildSerializer(Object o) {
        try {
            // A new mapper is built on each call. LHUser values go through MsgDumpJson's
            // serializer, map keys are sorted, and beans with no properties serialize instead of
            // failing.
            SimpleModule module = new SimpleModule("BaseApiSerializer");
            module.addSerializer(LHUser.class, new MsgDumpJson.LHUserSerializer());

            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(module);
            mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            return mapper.writeValueAsString(o);
        } catch (Throwable t) {
            return U.stringifyException(t);
        }
    }
    
    
    
    public void logSyslogApi(String action, String p1, String p2) {
        logger.severe("(SYSLOG) API: " + action + " - " + p1 + " - " + p2);
        
        // Without a session the entry only reaches the log; with one, the entry is saved through
        // the current session.
        if (this.hibSess != null) {
            if (action.length() > 200) {
                action = action.substring(0, 200);
            }
            LHSysLog l = new LHSysLog();
            l.setSys_dt_creazione(new Date());
            l.setSession("--");
            l.setAction(WbtSyslogEnum.WBT_API);
            // Each text column takes at most 200 characters; a 250-character action keeps its
            // first 200.
            l.setText1(truncateString(action, 200)); // title
            l.setText2(truncateString(p1, 200)); // name
            l.setText3(truncateString(p2, 200)); // result
            this.hibSess.save(l);
        }
    }
    
    private String truncateString(String s, int maxLength) {
        if (s.length() > maxLength) {
            return s.substring(0, maxLength);
        }
        return s;
    }
    
    public PID registerTemporaryThread() {
        // Each temporary thread gets a fresh "API" PID with its own queue on the console, so
        // replies for it can be received; the caller must later pass that PID to
        // unregisterTemporayThread.
        PID p = PID.getNextPid("API");
        mc.addQueue(p);
        return p;
    }
    
    public void unregisterTemporayThread(PID pid) {
        // A null PID is ignored, so a cleanup call with nothing to remove does nothing.
        if (pid != null) {
            mc.removeQueue(pid);
        }
    }
    
    
    
    
    public static String cleanupListName(String s) {
        // After trimming, names of 1 to 44 characters pass; "  Sales  " becomes "Sales", while
        // blank input throws.
        s = Str.s(s).trim();
        if (s.length() == 0 || s.length() > 44) {
            throw new IllegalArgumentException("List names must be between 1 and 45 characters - got: '" + s + "'");
        }
        return s;
    }
    
    public static String cleanupCampaignName(String s) {
        // Applies the same length rule as list names, here to campaign names.
        s = Str.s(s).trim();
        if (s.length() == 0 || s.length() > 44) {
            throw new IllegalArgumentException("Campaign names must be between 1 and 45 characters - got: '" + s + "'");
        }
        return s;
    }
    
}
