package ch.garlevan.tpf.gwt.shared.messages.ptoe;

import ch.garlevan.tpf.gwt.shared.containers.dto.LHClassDTO;
import ch.garlevan.tpf.gwt.shared.messages.SyncObjectCacheMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a classic Message object which <em>does not</em>
 * extend neither PtEditorMessage nor  PtoeMsg.
 * It is handled on the server by the SyncClassesProcessor attached to the
 * LUser DTO.
 *
 */
public class LHUserDTO_SyncClassesMsg extends SyncObjectCacheMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        // Processor class referenced by name only; keep this string in step with the server class.
        return "ch.garlevan.tpf.gwt.srvHib.processors.ptoe.LHUserDTO_SyncClassesProcessor";
    }

    /**
     * Starts as null, so asReadableForDebug throws a NullPointerException unless the list is
     * assigned first.
     */
    public List<LHClassDTO> classi = null;

    /**
     * Debug function
     * @return one line per class
     */
    @Override
    public List<String>  asReadableForDebug() {
        List<String>  out = new ArrayList<>();
        for (LHClassDTO classe: classi) {
            out.add("[" + classe.getId_classe() + "] " + classe.getNome_classe());
        }
        return out;
    }

    /**
     * Only sets the destination panel; the class list is left null and must be filled in by the
     * caller.
     */
    public static LHUserDTO_SyncClassesMsg builder(String toFrame) {
        LHUserDTO_SyncClassesMsg m = new LHUserDTO_SyncClassesMsg();
        m.toPanel = toFrame;
        return m;
    }

}
