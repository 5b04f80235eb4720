/*
 * Builds the action that adds a number and its attributes to a named list, optionally with a
 * blacklist expiry a given number of seconds from now.
 */
package ch.garlevan.app.wombat.dialer.containers.dspActs;

import ch.garlevan.app.wombat.tools.SrvTools;

import java.util.Map;

public class AddListDisposition extends RequeueDispositionAction {

    @Override
    public Action getType() {
        return Action.ADD_LIST;
    }

    public String listName = "";


    static public AddListDisposition build(String aList, String aNum, int aBlaclisted, Map<String, String> aAttrs) {
        AddListDisposition dsp = new AddListDisposition();
        dsp.listName = aList;
        dsp.attrs.putAll(aAttrs);
        dsp.num = aNum;

        // Put after putAll, so this value replaces any BLACKLISTED_UNTIL passed in; a zero or
        // negative value adds nothing.
        if (aBlaclisted > 0) {
           dsp.attrs.put("BLACKLISTED_UNTIL", SrvTools.addSecondsToNowStr(aBlaclisted));
        }


        return dsp;
    }
}
