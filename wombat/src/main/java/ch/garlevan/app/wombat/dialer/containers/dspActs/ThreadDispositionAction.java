/*
 * Addresses a subclass's message before it is sent. getThreadMessageToHelper looks up two
 * processes by description and sets them as sender and receiver on the very object
 * getThreadMessage returns, so each call re-stamps that same message.
 */
package ch.garlevan.app.wombat.dialer.containers.dspActs;

import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

public abstract class ThreadDispositionAction extends DispositionAction {

    public abstract Msg getThreadMessage();


    public Msg getThreadMessageToHelper() {
        MessagingConsole console = MessagingConsole.getConsole();
        PID helperPid = console.findByDescription("WD/WOMBAT_HELPER");
        PID myPid = console.findByDescription("WD/WOMBAT");
        Msg msg = getThreadMessage();
        msg.setFromPid(myPid);
        msg.setToPid(helperPid);
        return msg;
    }


}
