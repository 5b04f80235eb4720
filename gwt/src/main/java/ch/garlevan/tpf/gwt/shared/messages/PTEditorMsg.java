package ch.garlevan.tpf.gwt.shared.messages;

import ch.garlevan.tpf.gwt.cli.component.PTEditor.PTVerb;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class PTEditorMsg extends TpfMsg implements IsSerializable {


    @Override
    public String getProcessor() {
        // The server processor is fixed here, while ptEditorServerClass picks the server-side type
        // that handles the data.
        return "ch.garlevan.tpf.gwt.srv.processors.PTEditor.PTEditorProcessor";
    }

    /** class name of the server type */
    public String ptEditorServerClass= "";

    /** State of the current call */
    public PTVerb mode= PTVerb.LIST;
    
    /** The search query */
    public String searchQuery= "";

    /** The sort order */
    public String sortOrder= "";
    
    /** Is the sort order reverted */
    public boolean sortReverse= false;

    /** Size of each page */
    public int pageSize= 5;    

    /** Number of rows that the internal search found */
    public int nRowsFound= 0;
    
    /** The rows that the internal search found */
    public List<List<String>> results= null;
    
    /** Pagination: page currently being shown */
    public int currPage= 0;

    /** Pagination: total pages available */
    public int totPages= 0;

    /** Pagination: total rows selected on this query*/
    public int totRows= 0;

    /** Data to be committed into the database */
    public Map<String, String> userInput= null;

    /** Primary key loaded from the record table */
    public String pkLoad= "";

    /** Map of the data loaded in the database level */
    public Map<String, String> serverRecord= null;



    
    
    /**
     * Builds a message with an explicit page size.
     *
     * @param ptEditorClass class name of the server type
     * @param toFrame destination panel
     * @param myMode state of the call
     * @param page_Size size of each page
     * @return the new message
     */
    public static PTEditorMsg builderr(String ptEditorClass, String toFrame, PTVerb myMode, int page_Size) {
        // Only the routing, mode, page size and server class are set; every other field keeps its
        // default, so results and the maps start as null.
        PTEditorMsg m= new PTEditorMsg();
        m.toPanel= toFrame;
        m.mode= myMode ;
        m.pageSize= page_Size;
        m.ptEditorServerClass= ptEditorClass;
        return m;
    }

    /**
     * Builds a message with a page size of 10.
     *
     * @param ptEditorClass class name of the server type
     * @param toFrame destination panel
     * @param myMode state of the call
     * @return the new message
     */
    public static PTEditorMsg build(String ptEditorClass, String toFrame, PTVerb myMode) {
        // Page size 10 here overrides the field default of 5.
        return builderr(ptEditorClass, toFrame, myMode, 10);
    }


}
