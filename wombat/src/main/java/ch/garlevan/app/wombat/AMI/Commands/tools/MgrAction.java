/*
 * Builds and serializes manager actions as "Key: value" text blocks. Each instance holds an action
 * name, an optional action id, ordered parameter rows and channel-variable rows, plus the name of
 * the event that marks the action complete. Static factories fill these in for each supported
 * command and usually generate a fresh action id. toString renders the whole block for sending,
 * and duplicate makes an independent copy that can be resent under a suffixed id.
 */
package ch.garlevan.app.wombat.AMI.Commands.tools;

import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class MgrAction {

    /**
     * Used only by setActionId to add the current wall-clock time, as six digits, to generated
     * ids.
     */
    final SimpleDateFormat hhmmss = new SimpleDateFormat("HHmmss");
    /**
     * Each rendered line ends with CR LF, and one extra EOL closes the block, so the receiver can
     * tell where the action ends.
     */
    public static final String EOL = "\r\n";
    
    /**
     * Set through setAction, which also derives stActionComplete from it, so callers should prefer
     * setAction over writing this field.
     */
    public String stAction = "";
    /**
     * Empty means no id: toString then omits the ActionID line.
     */
    public String stAID = "";
    /**
     * Rows of (name, value) in column 0 and 1, kept in insertion order; names may repeat, as with
     * several Filter rows.
     */
    public LTable ltParms = new LTable();
    /**
     * Rows of (variable name, value), rendered as "Variable: name=value" lines after all
     * parameters.
     */
    public LTable ltVars = new LTable();
    /**
     * Name of the event that ends the action; factories set it to "" where they expect no
     * completion event.
     */
    public String stActionComplete = "";
    /**
     * Defaults to 50000 and is exposed through getStaleTime/setStaleTime; duplicate carries it
     * over.
     */
    public int staleTime = 50000;
    /**
     * False only for actions whose reply callers should not parse as key/value blocks, such as
     * Queues.
     */
    boolean parsableResponse = true;

    /**
     * Always appends a new row, even when parmName already exists; use replaceParm to overwrite
     * instead.
     */
    public void addParm(String parmName, String parmValue) {
        int idx = ltParms.numRows();
        ltParms.putS(idx, 0, parmName);
        ltParms.putS(idx, 1, parmValue);
    }

    /**
     * Booleans become "on"/"off" here, unlike QueueAdd and QueuePause, which concatenate and send
     * "true"/"false".
     */
    public void addParm(String parmName, boolean status) {
        String val = (status ? "on" : "off");
        addParm(parmName, val);
    }

    /**
     * Looks up the first row whose column 0 equals key and returns its value column.
     */
    public String getParm(String key) {
        int row = ltParms.find(0, key);
        return ltParms.getS(row, 1);
    }

    /**
     * Appends like addParm, so repeated names produce repeated Variable lines.
     */
    public void addVar(String parmName, String parmValue) {
        int idx = ltVars.numRows();
        ltVars.putS(idx, 0, parmName);
        ltVars.putS(idx, 1, parmValue);
    }

    public MgrAction setActionId() {
        return setActionId("");
    }

    /**
     * An empty id triggers generation: "AID", nine random characters, "-" and HHmmss, so a call
     * made at 14:30:05 ends in "-143005".
     */
    public MgrAction setActionId(String id) {
        if (id.length() == 0) {
            id = "AID" + U.getRandomString(9) + "-" + hhmmss.format(new Date());
        }
        stAID = id;
        return this;
    }

    public String getActionID() {
        return stAID;
    }

    /**
     * Derives the completion event by suffixing "Complete", e.g. "QueueStatus" gives
     * "QueueStatusComplete". Factories that need another value must call setActionComplete
     * afterwards.
     */
    public void setAction(String actionName) {
        stAction = actionName;
        stActionComplete = actionName + "Complete";
    }

    public String getAction() {
        return stAction;
    }

    public String getActionComplete() {
        return stActionComplete;
    }

    public void setActionComplete(String s) {
        stActionComplete = s;
    }

    public void setParsableResponse(boolean val) {
        parsableResponse = val;
    }

    public boolean hasParsableResponse() {
        return parsableResponse;
    }

    @Override
    public String toString() {
        // Output order is fixed: the Action line, then ActionID if set, then parameters in
        // insertion order, then variables, then the terminating blank line.
        StringBuffer out = new StringBuffer();

        // Add Action   
        out.append("Action: ").append(stAction).append(EOL);

        // Add ActionID
        if (stAID.length() > 0) {
            out.append("ActionID: ").append(stAID).append(EOL);
        }

        // Add PArms
        for (int cnt = 0; cnt < ltParms.numRows(); cnt++) {
            // Repeated parameter names are written once per row, which is how several Filter lines
            // reach a single action.
            out.append(ltParms.getS(cnt, 0)).append(": ").append(ltParms.getS(cnt, 1)).append(EOL);
        }

        // Add VArs
        for (int cnt = 0; cnt < ltVars.numRows(); cnt++) {
            out.append("Variable: ").append(ltVars.getS(cnt, 0)).append("=").append(ltVars.getS(cnt, 1)).append(EOL);
        }
        out.append(EOL);
        
        return out.toString();
    }

    public int getStaleTime() {
        return staleTime;
    }

    public void setStaleTime(int sT) {
        staleTime = sT;
    }

    /**
     * Creates a new instance field by field, rebuilding both tables so that later addParm calls on
     * the copy do not touch the original's tables.
     */
    public MgrAction duplicate(boolean addSuffixForPendingActions) {

        MgrAction copy = new MgrAction();

        // copy from the original
        copy.stAction = stAction;
        copy.stAID = stAID;
        copy.ltParms = ltcopy(ltParms);
        copy.ltVars = ltcopy(ltVars);
        copy.stActionComplete = stActionComplete;
        copy.staleTime = staleTime;
        copy.parsableResponse = parsableResponse;

        // The copy keeps the original id plus ".2", e.g. "AIDxxxxxxxxx-143005" becomes
        // "AIDxxxxxxxxx-143005.2", so replies to the two can be told apart.
        if (addSuffixForPendingActions) {
            copy.stAID += ".2";           
        }

        return copy;
    }

    /**
     * Fills a fresh LTable by concatenating the source rows into it.
     */
    private LTable ltcopy(LTable from) {
        LTable tab = new LTable();
        tab.concat(from);
        return tab;
    }

    /**
     * Overwrites only the first row named key; when none exists, appends a row. Returns this so
     * calls can be chained.
     */
    public MgrAction replaceParm(String key, String newVal) {
        int row = ltParms.find(0, key);
        if (row >= 0) {
            ltParms.putS(row, 1, newVal);
        } else {
            addParm(key, newVal);
        }
        return this;
    }

    // Factory
    public static MgrAction Login(String username, String passwd, boolean reportEvents) {
        MgrAction action = new MgrAction();
        action.setAction("Login");
        action.addParm("Username", username);
        action.addParm("Secret", passwd);
        action.addParm("Events", reportEvents);
        action.setActionId();
        action.setActionComplete("");
        return action;
    }

    public static MgrAction LogOff() {
        MgrAction action = new MgrAction();
        action.setAction("Logoff");
        action.setActionComplete("");
        action.setActionId();
        return action;
    }

    /**
     * With a non-empty application, the call runs that application with data; otherwise it enters
     * the dialplan at exten/context with priority 1. Async "1" makes completion arrive as an
     * OriginateResponse event, which this method sets as the completion marker.
     */
    public static MgrAction Originate(String dialString, String exten, String context, String application, String data, int timeoutInMs) {
        MgrAction action = new MgrAction();

        action.setAction("Originate");
        action.addParm("Channel", dialString);
        action.addParm("Async", "1");

        // Application/data or classic exten/context?
        if (application.length() > 0) {
            action.addParm("Application", application);
            action.addParm("Data", data);
        } else {
            action.addParm("Exten", exten);
            action.addParm("Context", context);
            action.addParm("Priority", "1");
        }

        // A zero or negative timeout leaves out the Timeout parameter.
        if (timeoutInMs > 0) {
            action.addParm("Timeout", "" + timeoutInMs);
        }

        action.setActionId();
        action.setActionComplete("OriginateResponse");
        return action;
    }

    public static MgrAction SyncOriginate(String dialString, String exten, String context, String application, String data, int timeoutInMs) {
        MgrAction action = new MgrAction();
        action.setAction("Originate");
        action.addParm("Channel", dialString);
        // Unlike Originate, this asks for Async "0", so the server sends no OriginateResponse
        // event and the plain response ends the action.
        action.addParm("Async", "0");

        // Application/data or classic exten/context?
        if (application.length() > 0) {
            action.addParm("Application", application);
            action.addParm("Data", data);
        } else {
            action.addParm("Exten", exten);
            action.addParm("Context", context);
            action.addParm("Priority", "1");
        }

        if (timeoutInMs > 0) {
            action.addParm("Timeout", "" + timeoutInMs);
        }

        action.setActionId();
        action.setActionComplete("");
        return action;
    }

    /**
     * Marked unparsable so consumers that check hasParsableResponse treat the reply as raw text.
     * The completion name stays the derived "QueuesComplete".
     */
    public static MgrAction Queues() {
        MgrAction action = new MgrAction();
        action.setAction("Queues");
        action.setActionId();
        action.setParsableResponse(false);
        return action;
    }
    
    public static MgrAction QueueStatus() {
        MgrAction action = new MgrAction();
        action.setAction("QueueStatus");
        action.setActionId();
        return action;
    }
    
    public static MgrAction QueueStatusForQ(String queueName) {
        MgrAction action = new MgrAction();
        action.setAction("QueueStatus");
        action.addParm("Queue", queueName);
        action.setActionId();
        return action;
    }

    public static MgrAction QueueSummary() {
        MgrAction action = new MgrAction();
        action.setAction("QueueSummary");
        action.setActionId();
        return action;
    }

    public static MgrAction Agents() {
        MgrAction action = new MgrAction();
        action.setAction("Agents");
        action.setActionId();
        return action;
    }

    /**
     * Sets the same "StatusComplete" that setAction already derived; the explicit call keeps it
     * even if that derivation changes.
     */
    public static MgrAction Status() {
        MgrAction action = new MgrAction();
        action.setAction("Status");
        action.setActionComplete("StatusComplete");
        action.setActionId();
        return action;
    }

    public static MgrAction StatusForChannel(ChanId chan) {
        MgrAction action = new MgrAction();
        action.setAction("Status");
        action.addParm("Channel", chan.toString());
        action.setActionComplete("StatusComplete");
        action.setActionId();
        return action;
    }

    /**
     * A null channel leaves out the Channel parameter, so only the variable name is sent.
     */
    public static MgrAction GetVar(ChanId chan, String varName) {
        MgrAction action = new MgrAction();
        action.setAction("GetVar");
        if (chan != null) {
            action.addParm("Channel", chan.toString());
        }
        action.addParm("Variable", varName);
        action.setActionId();
        action.setActionComplete("");
        return action;
    }

    /**
     * Same null rule as GetVar; channelId is taken as a plain string here, not a ChanId.
     */
    public static MgrAction SetVar(String channelId, String varName, String value) {
        MgrAction action = new MgrAction();
        action.setAction("SetVar");
        if (channelId != null) {
            action.addParm("Channel", channelId);
        }
        action.addParm("Variable", varName);
        action.addParm("Value", value);
        action.setActionId();
        action.setActionComplete("");
        return action;
    }

    /**
     * Routes through SetVar with the CALLERID(all) variable, so chan must be non-null because
     * toString is called on it.
     */
    public static MgrAction SetCallerId(ChanId chan, String value) {
        return SetVar(chan.toString(), "CALLERID(all)", value);
    }

    public static MgrAction QueueLog(String queue, String uniqueId, String agentChan, String event, String data1, String data2, String data3) {
        MgrAction action = new MgrAction();
        action.setAction("QueueLog");
        action.addParm("Queue", queue);
        action.addParm("UniqueId", uniqueId);
        action.addParm("Interface", agentChan);
        action.addParm("Event", event);
        // The three data fields are joined with "|", so data "a","b","c" gives Message "a|b|c".
        action.addParm("Message", data1 + "|" + data2 + "|" + data3);
        action.setActionId();
        action.setActionComplete("");
        return action;
    }

    /**
     * Sends a Redirect action: the channel is moved to the given context, extension and priority.
     */
    public static MgrAction Transfer(String src, String context, String dst, String prio) {
        MgrAction action = new MgrAction();
        action.setAction("Redirect");
        action.addParm("Channel", src);
        action.addParm("Context", context);
        action.addParm("Exten", dst);
        action.addParm("Priority", prio);
        action.setActionId();
        return action;
    }

    public static MgrAction ParkedCalls() {
        MgrAction action = new MgrAction();
        action.setAction("ParkedCalls");
        action.setActionId();
        return action;
    }

    public static MgrAction QueueAdd(String queue, String iface, String penalty, boolean paused) {
        MgrAction action = new MgrAction();
        action.setAction("QueueAdd");
        action.addParm("Queue", queue);
        action.addParm("Interface", iface);
        action.addParm("Penalty", penalty);
        action.addParm("Paused", "" + paused);
        action.setActionId();
        return action;
    }

    /**
     * Passes a null queue, so QueuePause omits the Queue parameter.
     */
    public static MgrAction QueuePauseAll(String iface, boolean paused) {
        return QueuePause(null, iface, paused);
    }

    public static MgrAction QueuePause(String queue, String iface, boolean paused) {
        MgrAction action = new MgrAction();
        action.setAction("QueuePause");
        if (queue != null) {
            action.addParm("Queue", queue);
        }
        action.addParm("Interface", iface);
        action.addParm("Paused", "" + paused);
        action.setActionId();
        return action;
    }

    public static MgrAction QueueRemove(String queue, String iface) {
        MgrAction action = new MgrAction();
        action.setAction("QueueRemove");
        action.addParm("Queue", queue);
        action.addParm("Interface", iface);
        action.setActionId();
        return action;
    }

    public static MgrAction AgentCallbackLogin(String agent, String exten, String context, String wrapupTime) {
        MgrAction action = new MgrAction();
        action.setAction("AgentCallBackLogin");
        action.addParm("Agent", agent);
        action.addParm("Exten", exten);
        action.addParm("Context", context);
        action.addParm("AckCall", "true");
        action.addParm("WrapupTime", wrapupTime);
        action.setActionId();
        return action;
    }

    public static MgrAction AgentLogoff(String agent) {
        MgrAction action = new MgrAction();
        action.setAction("AgentLogoff");
        action.addParm("Agent", agent);
        action.setActionId();
        return action;
    }

    public static MgrAction GetConfig(String fileName) {
        MgrAction action = new MgrAction();
        action.setAction("GetConfig");
        action.addParm("Filename", fileName);
        action.setActionId();
        return action;
    }

    /**
     * Appends each extension line to the category in extensions.conf and asks for a reload. Step
     * indices are zero-padded to six digits by taking 1000000+i without its leading 1; i=0 gives
     * "000000" and i=12 gives "000012". This padding holds for up to 1000000 entries.
     */
    public static MgrAction UpdateDialplanSection(String category, String[] extension) {
        MgrAction action = new MgrAction();
        action.setAction("UpdateConfig");
        action.addParm("Reload", "yes");
        action.addParm("SrcFilename", "extensions.conf");
        action.addParm("DstFilename", "extensions.conf");

        for (int i = 0; i < extension.length; i++) {
            String idx = Integer.toString(1000000 + i).substring(1);
            action.addParm("Action-" + idx, "append");
            action.addParm("Cat-" + idx, category);
            action.addParm("Var-" + idx, "exten");
            // The value is prefixed with ">".
            action.addParm("Value-" + idx, ">" + extension[i]);
        }
        action.setActionId();
        return action;
    }

    /**
     * Rebuilds a category from scratch: step 000000 deletes it, step 000001 recreates it, and the
     * appends start at index 000002 because the counter base is 1000002.
     */
    public static MgrAction UploadDialplanSection(String extFileName, String category, String[] extension) {
        MgrAction action = new MgrAction();
        action.setAction("UpdateConfig");
        action.addParm("Reload", "yes");
        action.addParm("SrcFilename", extFileName);
        action.addParm("DstFilename", extFileName);

        String i = "000000";
        action.addParm("Action-" + i, "DelCat");
        action.addParm("Cat-" + i, category);
        action.addParm("Var-" + i, "");
        action.addParm("Value-" + i, "");

        i = "000001";
        action.addParm("Action-" + i, "NewCat");
        action.addParm("Cat-" + i, category);
        action.addParm("Var-" + i, "");
        action.addParm("Value-" + i, "");

        for (int r = 0; r < extension.length; r++) {
            String idx = Integer.toString(1000002 + r).substring(1);
            action.addParm("Action-" + idx, "append");
            action.addParm("Cat-" + idx, category);
            action.addParm("Var-" + idx, "exten");
            action.addParm("Value-" + idx, ">" + extension[r]);
        }
        action.setActionId();
        return action;
    }

    /**
     * The only dialplan edit here that sends Reload "no"; it deletes the category in a single step
     * 000000.
     */
    public static MgrAction RemoveDialplanSection(String category) {
        MgrAction action = new MgrAction();
        action.setAction("UpdateConfig");
        action.addParm("Reload", "no");
        action.addParm("SrcFilename", "extensions.conf");
        action.addParm("DstFilename", "extensions.conf");

        String i = "000000";
        action.addParm("Action-" + i, "DelCat");
        action.addParm("Cat-" + i, category);
        action.addParm("Var-" + i, "");
        action.addParm("Value-" + i, "");

        action.setActionId();
        return action;
    }

    /**
     * Adds an empty category as step 000000 and asks for a reload.
     */
    public static MgrAction CreateDialplanSection(String category) {
        MgrAction action = new MgrAction();
        action.setAction("UpdateConfig");
        action.addParm("Reload", "yes");
        action.addParm("SrcFilename", "extensions.conf");
        action.addParm("DstFilename", "extensions.conf");

        String i = "000000";
        action.addParm("Action-" + i, "NewCat");
        action.addParm("Cat-" + i, category);
        action.addParm("Var-" + i, "");
        action.addParm("Value-" + i, "");

        action.setActionId();
        return action;
    }

    public static MgrAction ExtensionState(String exten, String context) {
        MgrAction action = new MgrAction();
        action.setAction("ExtensionState");
        action.addParm("Exten", exten);
        action.addParm("Context", context);
        action.setActionId();
        return action;
    }

    public static MgrAction Hangup(String channel) {
        MgrAction action = new MgrAction();
        action.setAction("Hangup");
        action.addParm("Channel", channel);
        action.setActionId();
        return action;
    }

    /**
     * Adds every blacklist filter before any whitelist filter, all under one Filter action with
     * Operation Add. Null lists add nothing.
     */
    public static MgrAction _Filter(Collection<AmiCallEvt> whitelist, Collection<AmiCallEvt> blacklist) {
        MgrAction a = new MgrAction();
        a.setAction("Filter");
        a.addParm("Operation", "Add");
        
        // First, blacklist
        addEventFilters(a, blacklist, true);
        addEventFilters(a, whitelist, false);
        
        a.setActionId();
        a.setActionComplete("");        
        return a;
    }
    
    /**
     * Each event becomes a Filter parameter "Event: <name>*", prefixed with "!" for the blacklist.
     * For example, a blacklisted Hangup gives "Filter: !Event: Hangup*".
     */
    private static void addEventFilters(MgrAction a, Collection<AmiCallEvt> list, boolean blacklist) {
        String prep = "Event: ";
        if (blacklist) prep = "!" + prep;
        
        // Event
        if (list != null) {    
            for (AmiCallEvt evt : list) {                
                a.addParm("Filter", prep + evt.name() + "*");
            }
        }      
    }
    
    /**
     * Sends cmd unchanged as a single Filter expression and expects no completion event.
     */
    public static MgrAction Filter(String cmd) {
        MgrAction a = new MgrAction();
        a.setAction("Filter");
        a.addParm("Operation", "Add");
        a.addParm("Filter", cmd);
        a.setActionId();
        a.setActionComplete("");        
        return a;        
    }
    
    /**
     * Unlike _Filter, adds no trailing "*", so the expression is exactly "!Event: " plus the event
     * name.
     */
    public static MgrAction FilterBlacklist(AmiCallEvt evt) {
        return Filter("!Event: " + evt.name());
    }
    
    public static MgrAction FilterList() {
        MgrAction a = new MgrAction();
        a.setAction("FilterList");
        a.setActionId();
        return a;
    }
}
