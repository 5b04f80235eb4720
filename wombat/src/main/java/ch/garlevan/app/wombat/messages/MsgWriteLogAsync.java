/*
 * Hands a batch of log entries to another process to be written. build copies the caller's list
 * into a new ArrayList, so later changes to that list do not alter the message.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.dialer.containers.LogEntry;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgWriteLogAsync extends MsgCustom {


    public String toString() {
        return super.toString() + " MsgWriteLogs=" + entries.size() ;
    }

    /**
     * Starts as the shared empty list, so toString reports zero on a message not made by build.
     */
    public List<LogEntry> entries = Collections.emptyList();


    public static MsgWriteLogAsync build(PID me, PID he, List<LogEntry> entries) {
        MsgWriteLogAsync log = new MsgWriteLogAsync();
        log.setRecipients(me, he);
        log.entries = new ArrayList<LogEntry>(entries);
        return log;
    }



}
