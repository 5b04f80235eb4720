package ch.garlevan.tpf.gwt.shared.svc;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * The client-side stub for the RPC service.
 */
@RemoteServiceRelativePath("/me.GarlevanTpfGwt")
public interface TpfGwtService extends RemoteService {
    /**
     * Dispatches the message list to the appropriate processor
     * @param lIn
     * @return  list of result messages
     */
    List<TpfMsg> runServices(List<TpfMsg> lIn);
}
