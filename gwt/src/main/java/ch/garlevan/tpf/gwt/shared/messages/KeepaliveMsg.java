package ch.garlevan.tpf.gwt.shared.messages;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Message to be sent to the server for keeping track of the
 * fact the user is still there.
 */
@SuppressWarnings("serial")
public class KeepaliveMsg extends TpfMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        // Carries no fields of its own; the class alone tells the server the user is still active.
        return "ch.garlevan.tpf.gwt.srv.processors.KeepaliveProcessor";
    }

}
