/*
 * Bundles a destination panel, one of four editor events and the affected record into one message
 * built in a single call; getProcessor returns a marker rather than a processor class name.
 */
package ch.garlevan.tpf.gwt.shared.messages;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class PtObjectEditorEventMsg extends TpfMsg implements IsSerializable {

    public @Override
    String getProcessor() {
        return "--NONE--";
    }

    public enum Event { RECORD_SELECTED, TABLE_FETCHED, UPDATE_SUCCEDED, DELETE_SUCCEDED }
    public Event event= Event.RECORD_SELECTED;
    public DTO record= null;

    /**
     * The record is stored as given and may be null.
     */
    public static PtObjectEditorEventMsg build(String to, Event myEvent, DTO myRecord) {
        PtObjectEditorEventMsg msg= new PtObjectEditorEventMsg();
        msg.toPanel= to;
        msg.event= myEvent;
        msg.record= myRecord;
        return msg;
    }
    
    
    
}
