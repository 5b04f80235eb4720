package ch.garlevan.tpf.gwt.shared.svc;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * The async counterpart of <code>TpfGwtService</code>.
 */
public interface TpfGwtServiceAsync {

    /**
     * Dispatches the message list to the appropriate processor
     * @param lIn
     * @param async receives the list of result messages
     */
    void runServices(List<TpfMsg> lIn, AsyncCallback<java.util.List<TpfMsg>> async);
}
