/*
 * Builds an ADD_RUN action carrying campName, a reschedule value, the number and a copy of the
 * given attributes in its own map.
 */
package ch.garlevan.app.wombat.dialer.containers.dspActs;

import java.util.Map;

public class RescheduleDisposition extends RequeueDispositionAction {

    @Override
    public Action getType() {
        return Action.ADD_RUN;
    }

    public String campName = "";
    public int rescheduleIn =0;

    static public RescheduleDisposition build(String aCamp, int aRescheduleIn, String aNum, Map<String, String> aAttrs) {
        RescheduleDisposition dsp = new RescheduleDisposition();
        dsp.campName = aCamp;
        dsp.rescheduleIn = aRescheduleIn;
        dsp.num = aNum;
        dsp.attrs.putAll(aAttrs);
        return dsp;
    }

}
