/*
 * Request to build a new list, named by nameOfNewList, from campaign and state filters. build
 * fills these inputs, sets the target panel and sets lockUntilComplete true. It does not touch
 * nRowsCreated, which stays 0 until something assigns it.
 */
package ch.garlevan.app.wombat.ui.shared.msg.rep;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class RepExportToListMsg extends TpfMsg implements IsSerializable {

    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.rep.RepExportToListProcessor";
    }

    public static RepExportToListMsg build(String toPanel,
                                           List<String> campaignsToConsider,
                                           List<String> statesToConsider,
                                           String nameOfNewList) {
        RepExportToListMsg m = new RepExportToListMsg();
        m.toPanel = toPanel;
        m.lockUntilComplete = true;
        // The filter lists are stored by reference, not copied, so later changes the caller makes
        // to them are seen through this message.
        m.campaignsToConsider = campaignsToConsider;
        m.statesToConsider = statesToConsider;
        m.nameOfNewList = nameOfNewList;
        return m;
    }

    /**
     * Campaigns and states are given here as strings, unlike the integer lists used by
     * RepStatsByRunMsg and RepStatsByRecallMsg.
     */
    public List<String> campaignsToConsider = null;
    public List<String> statesToConsider  = null;
    public String nameOfNewList           = "";

    public int nRowsCreated               = 0;

}
