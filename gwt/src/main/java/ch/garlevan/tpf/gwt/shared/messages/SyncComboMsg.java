package ch.garlevan.tpf.gwt.shared.messages;

import ch.garlevan.tpf.gwt.shared.containers.ComboSet;

/**
 * Message used to request the contents of a combo
 */
@SuppressWarnings("serial")
public class SyncComboMsg extends TpfMsg {

    /**
     * The processor that handles this message on the server side.
     */
    @Override
    public String getProcessor() {
        // The same processor receives both the client request and, by class, the reply built from
        // a ComboSet.
        return "ch.garlevan.tpf.gwt.srv.processors.SyncComboProcessor";
    }

    /** A context assigned to the combo. If you have any specific requirements
     * on the data that go into this combo, here you can specify any free text
     * that the server can use to change the data.
     */
    public String contextLabel= "";
    
    /** Column containing the code of the sub-object */
    public int codeColumn= 0;

    /** Column containing the descr of the sub-object */
    public int descrColumn= 1;

    /** Data of the sub-form */
    public ComboSet combo= null;



    /**
     * Builds a new SyncComboMsg to be sent to the server
     * 
     * @param toPanel Destination panel
     * @param contextLabel context of the request. Used to filter the data
     * @return
     */
    public static SyncComboMsg build(String toPanel, String contextLabel) {
        // This is the request form; combo stays null and the server is expected to fill it.
        SyncComboMsg sc= new SyncComboMsg();
        sc.toPanel= toPanel;
        sc.contextLabel= contextLabel;
        return  sc;
    }


    /**
     * Builds a SyncComboMsg to be returned to the Client
     * 
     * @param combo
     * @return
     */
    public static SyncComboMsg build(ComboSet combo) {
        // Reply form: the context label is copied from the combo name, so a null combo throws
        // here.
        SyncComboMsg sc= new SyncComboMsg();
        sc.contextLabel= combo.comboName;
        sc.combo= combo;
        sc.responseStatus= SvcStatus.OK;
        return sc;
    }

}
