package ch.garlevan.tpf.gwt.shared.messages;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

@SuppressWarnings("serial")
public class PtObjectEditorMsg extends TpfMsg implements IsSerializable {

    public @Override
    String getProcessor() {
        // All modes of this message go to the same server processor.
        return "ch.garlevan.app.wombat.ui.svr.cfg.DataListProcessor";
    }

    /**
     * Mode selects whether the server fetches, updates, deletes or reorders a record.
     */
    public enum Mode implements IsSerializable { FETCH_RECORDS, UPDATE_RECORD, DELETE_RECORD, MOVE_RECORD_BEFORE, MOVE_RECORD_AFTER };
    
    /** Class name of the implemented data loader */
    public String implementor= "";

    /** Working mode*/
    public Mode mode= Mode.FETCH_RECORDS;
    
    /** Parent view */
    public DTO dependentView= null;
    
    /* FetchMode=panoramic **/

    /** Free text query */
    public String query= "";
    
    /** sort order */
    public String sortOn= "";

    /** Start record (0=first) */
    public int startRecord= 0;

    /** Number of records returned at most */
    public int nRecords= 15;

    /** FetchMode=update **/
    public DTO commitRow= null;

    
    /** *** Data container *** */
    public int nResults= 0;

    /** List of data */
    public List<DTO> list= null;


}
