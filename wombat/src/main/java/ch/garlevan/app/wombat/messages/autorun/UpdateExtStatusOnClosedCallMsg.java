/*
 * Applies a custom event to the newest call record carrying a given wombatId. process() opens the
 * inherited JDBC connection, so setupJdbcEnvironment must already have been called. It then
 * selects log_f rows attempted in the last 90 minutes, joined with log_d, and works only on the
 * first one. Depending on evtType, it adds an attribute, appends to one, clears attributes, or
 * sets statusExt and sends a CALLSTATUS queue-log message. Attribute changes are written back as
 * the whole serialized list.
 */
package ch.garlevan.app.wombat.messages.autorun;

import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;
import ch.garlevan.app.wombat.messages.MsgRecdCustomEvt;
import ch.garlevan.app.wombat.messages.MsgWriteQLog;
import ch.garlevan.app.wombat.messages.MsgWriteQlogForClosedCalls;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.common.exceptions.TechException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateExtStatusOnClosedCallMsg  extends AutorunnableMessage {
    
    private static final Logger logger = LoggerFactory.getLogger(UpdateExtStatusOnClosedCallMsg.class);    
    
    /**
     * Search window in minutes. A call attempted 91 minutes before the event is not found, and the
     * event is only logged.
     */
    private static final int LOOKBACK_MIN = 90;
    
    /**
     * Left at UNKNOWN, process() reaches the default branch and changes nothing.
     */
    MsgRecdCustomEvt.EvtType evtType = MsgRecdCustomEvt.EvtType.UNKNOWN;
    String wombatId = "";
    String key = "";
    String val = "";    
    
    @Override
    public String toString() {
        return super.toString() + " " + UpdateExtStatusOnClosedCallMsg.class.getSimpleName();
    }
  
    @Override
    public Logger getLogger() {
        return logger; 
    }   
    
    // --- Helper builders
    
    public static UpdateExtStatusOnClosedCallMsg build( PID sender, PID recipient, MsgRecdCustomEvt.EvtType evtType,
            String wombatId, String key, String val ) {
        UpdateExtStatusOnClosedCallMsg msg = new UpdateExtStatusOnClosedCallMsg();
        msg.wombatId = wombatId;
        msg.evtType = evtType;
        msg.key = key;
        msg.val = val;
        // Unlike the buildNoPid builders, this one addresses the message to a sender and a
        // recipient.
        msg.setRecipients(sender, recipient);
        return msg;
    }
    
    @Override
    public Msg process() throws Exception {
        
        // Search for the ID in the last N minutes
        openConnection();
        // DATE_SUB and NOW are MySQL functions. Sorting by attempted DESC puts the most recent
        // attempt at row 0.
        final String sql = 
                "SELECT log_f.id, dimensions, callId, attempted, log_f.attributes, " +
                "      log_d.astId as AID, log_d.runId as RID " +
                "  FROM log_f " +
                "  LEFT JOIN log_d on log_d.id = log_f.dimensions " +
                "  WHERE wombatId = " + SQL.qq( wombatId) + " " +
                "    AND attempted >= DATE_SUB( NOW(), INTERVAL " + LOOKBACK_MIN + " MINUTE ) " +
                "  ORDER BY attempted DESC ";

        LTitledTable ltt = SQL.selectLtt(conn, sql);
        // With no match, nothing is written and no queue-log message is sent.
        if( ltt.numRows() == 0 ) {
            getLogger().error("No row found in the last " + LOOKBACK_MIN + " min for WombatID " + wombatId );
            return null;
        }
        
        // Only row 0 is used; older rows with the same wombatId in the window are ignored.
        int recordId = ltt.getI(0, "id");
        String attributes = ltt.getS(0, "attributes");
        // AID and RID come from the LEFT JOIN on log_d, keyed by the row's dimensions.
        int astId = ltt.getI( 0, "AID");
        int runId = ltt.getI( 0, "RID");
        
        // The serialized attributes column is parsed into a list, changed in memory, and then
        // saved back whole by saveListAttributes.
        List<CallRecordAttribute> attrList = CallRecordAttribute.stringToList(attributes);
        CallRecordAttribute attr = null;

        switch( evtType ) {
            case ATTRIBUTE:
                // add a new attribute
                attrList.add( CallRecordAttribute.build(false, key, val) );
                saveListAttributes( recordId, attrList );
                break;
            case CALLSTATUS:
                // Update a log_f field
                updateStatusExt( recordId, val );
                // CALLSTATUS both updates the database row and notifies the WD/WOMBAT process
                // through the console.
                buildExtStatusMsg( astId, runId, WbtId.build(wombatId).asLoggingEntry(), val );
                break;
            case ATTR_APPEND:
                // append the value to the existing attribute
                attr = CallRecordAttribute.fetchAttribute(attrList, key, false);
                // Concatenates onto the stored value: an existing "ab" with val "c" becomes "abc".
                attr.setAttrValue( attr.getAttrValue() + val );
                saveListAttributes( recordId, attrList );
                break;
            case ATTR_CLEAR:
                // clear all attributes
                CallRecordAttribute.removeAll( attrList, false );
                saveListAttributes( recordId, attrList );
                break;
            default:
                // Any event type not listed above is logged and leaves the record unchanged.
                logger.error("Unhandled case: " + evtType );
        }
    
	return null;
    }
    
    
    private void updateStatusExt( int recordId, String extStatus ) throws TechException {
        // statusExt is quoted through SQL.qq, while the int recordId is appended directly.
        String sql = "UPDATE log_f  SET `statusExt` = " + SQL.qq(extStatus)  + " WHERE `id` = " + recordId;
        SQL.execSql(conn, sql );
    }    
    
    
    public void saveListAttributes( int recordId, List<CallRecordAttribute> attrList ) throws TechException {
        // Replaces the whole attributes column with the re-serialized list, so every in-memory
        // change is persisted together.
        String sql = "UPDATE log_f  SET `attributes` = " +  
                SQL.qq(CallRecordAttribute.listToString(attrList)) +
                " WHERE `id` = " + recordId;
        SQL.execSql( conn, sql );
    }
    
    public void buildExtStatusMsg( int assetId, int runId, String wbtId, String status ) {      
        MessagingConsole console = MessagingConsole.getConsole();
        // Sent from WD/WOMBAT_HELPER to WD/WOMBAT, with the asset and run taken from the log_d
        // join. Queue, agent-like fields and extra fields are filled with "NONE" or empty strings.
        MsgWriteQlogForClosedCalls m = MsgWriteQlogForClosedCalls.build(
                console.whois("WD/WOMBAT_HELPER"), console.whois("WD/WOMBAT"),
                assetId, runId, wbtId, MsgWriteQLog.Verbs.CALLSTATUS, "NONE", "NONE", status, "", "", "" );
        console.send( m );
    }    
}
