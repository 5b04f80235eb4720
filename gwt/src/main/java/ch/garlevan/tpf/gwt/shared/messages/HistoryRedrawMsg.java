package ch.garlevan.tpf.gwt.shared.messages;

import ch.garlevan.tpf.gwt.shared.containers.TpfState;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to alert the panel that history has been changed and it needs to fix
 * the interface.
 */
@SuppressWarnings("serial")
public class HistoryRedrawMsg extends TpfMsg implements IsSerializable {

    /** Reference to the new History string */
    public TpfState tpfState= null;

    /** Parameter that was used in the last request */
    public int parameter= 0;

    /** Class constructor */
    public HistoryRedrawMsg() { }

    /**
     * This message is used only in the client and will try to resolve a history token
     * into all of its action. Then each action will be reported to the client as a
     * dedicated redraw.
     * 
     * @return --client-only--
     */
    @Override
    public String getProcessor() {
        // Never sent to a server processor; the client handles it locally.
        return "--client-only-- $Id: HistoryRedrawMsg.java,v 1.1 2011/01/21 14:43:32 builder Exp $";
    }

    /**
     * Uses the registered name at position pos as the destination panel and that tuple's value as
     * the parameter.
     */
    public static HistoryRedrawMsg build(TpfState t, int pos) {
        // pos must be a valid element index of t, within 0 to getNElements() - 1.
        return build(t, t.getRegisteredName(pos), t.getTuple(pos).value);
    }

    /**
     * Every message built from one state shares the same TpfState reference.
     */
    public static HistoryRedrawMsg build(TpfState t, String dest, int parm) {
        HistoryRedrawMsg h= new HistoryRedrawMsg();
        h.tpfState= t;
        h.parameter= parm;
        h.toPanel= dest;
        return h;
    }

    /**
     * This method will parse and resolve a History Token, resulting on a list of redraw submissions
     * @param historyToken
     * @return
     */
    public static List<TpfMsg> buildAll(String historyToken) {
        List<TpfMsg> l= new ArrayList<TpfMsg>();
        // Produces one redraw message per state element, in element order; if the token yields no
        // elements, the list is empty.
        TpfState t= TpfState.create(historyToken);
        for (int i = 0; i < t.getNElements(); i++) {
            HistoryRedrawMsg m= build(t, i);
            l.add(m);
        }
        return l;
    }



}
