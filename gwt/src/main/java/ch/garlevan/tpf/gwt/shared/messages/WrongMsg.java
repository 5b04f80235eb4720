package ch.garlevan.tpf.gwt.shared.messages;

/**
 * Message for the anti-pattern. This message is not good as
 * it contains too much data.
 *
 */

public class WrongMsg extends TpfMsg {

    public @Override
    String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.cfg.DataListProcessor";
    }

    /**
     * The wildcard type allows any parameter type in the nested field.
     */
    public WithParm<?> field= null;

    public static class WithParm<T> {
        public T realField= null;
    }

}
