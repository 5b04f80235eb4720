/*
 * Number and attribute map shared by the actions that put a number back into a list or a run.
 */
package ch.garlevan.app.wombat.dialer.containers.dspActs;

import java.util.HashMap;
import java.util.Map;

public abstract class RequeueDispositionAction extends DispositionAction {

    public String num = "";
    public Map<String, String> attrs = new HashMap<>();

}
