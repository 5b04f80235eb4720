/*
 * Request message carrying a list id, a block of text and one of three parse modes to the
 * processor named by getProcessor. out_message starts empty, and build does not set it.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class CallRecordBulkUploadMsg extends TpfMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.cfg.CallRecordBulkUploadProcessor";
    }

    public static enum BulkUploadMode {
        ONE_PER_LINE, FREE_ATTRIBUTES, CSV;
    }

    public String in_listId = "";
    public String in_text = "";
    public BulkUploadMode in_mode = BulkUploadMode.ONE_PER_LINE;
    public String out_message = "";

    /**
     * Addresses the message to the panel's local address and sets lockUntilComplete; config must
     * be non-null because getLocalAddress is called on it.
     */
    public static CallRecordBulkUploadMsg build(SecurePanelConfig config, String in_listId, BulkUploadMode in_mode, String in_text) {
        CallRecordBulkUploadMsg out = new CallRecordBulkUploadMsg();
        out.toPanel = config.getLocalAddress();
        out.in_listId = in_listId;
        out.in_mode = in_mode;
        out.in_text = in_text;
        out.lockUntilComplete = true;
        return out;
    }
}
