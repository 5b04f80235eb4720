/*
 * Console load test for the AMI manager process. main registers its own thread, starts an
 * AstManagerProcess and connects it. It then runs five ramp rounds, each sending five originate
 * requests followed by a status request and a MsgWhatAbout. Five quieter rounds follow that send
 * only MsgWhatAbout, and finally main disconnects and stops the process. Between steps,
 * printReceivedQueue drains and prints the replies that have arrived.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgError;
import ch.garlevan.oss.slicedbread.messages.common.MsgActionIds;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;

import it.garlevan.tpf.U;

import java.util.Random;

public class ThrottleAndStatus {

    static Random random = new Random();

    public static void main(String[] args) {

        MessagingConsole console = MessagingConsole.getConsole();
        PID mainPid = console.registerExistingThread("Main");
        PID astManager = console.register(mainPid, "ASTMGR1", new AstManagerProcess());

        // Draining before the connect request means messages already queued are printed apart from
        // the connect replies.
        printReceivedQueue(console, mainPid, 1000);
        console.send(MsgConnectToAsterisk.build(mainPid, astManager, "10.10.5.105", 5038, "ami", "AMI_PASSWORD"));
        printReceivedQueue(console, mainPid, 1000);

        // Each ramp round uses six ids: five for the originate channels and one for the status
        // action. Round 0 therefore uses 1000 to 1004 and STAT1005, and round 1 starts at 1006.
        int actionId = 1000;
        for (int q = 0; q < 5; q++) {
            System.out.println("Upramping: " + q);
            for (int x = 0; x < 5; x++) {
                console.send(
                        AsteriskAMIRequest.build(mainPid, astManager, "",
                                MgrAction.Originate("iax2/bar/10"+(actionId++)+"", "99", "testdial", "", "", 20000)));

                sleep(50);
            }
            console.send(
                    AsteriskAMIRequest.build(mainPid, astManager, "STAT"+(actionId++), MgrAction.Status()));
            console.send(MsgWhatAbout.build(mainPid, astManager));
            // The short 50 ms timeout returns soon after the last queued reply, so draining adds
            // little to each round.
            printReceivedQueue(console, mainPid, 50);
            sleep(1000);
        }

        for (int q = 0; q < 5; q++) {
            System.out.println("Cooling off - Time: " + q + "sec");
            console.send(MsgWhatAbout.build(mainPid, astManager));
            sleep(1000);
            printReceivedQueue(console, mainPid, 1000);
        }

        console.send(MsgDisconnect.build(mainPid, astManager));
        console.send(MsgPleaseStop.build(mainPid, astManager));

        System.out.println("Finished...");
    }

    /**
     * Keeps receiving until one receive waits timeoutMs with nothing arriving, so the call lasts
     * at least that long after the last message. Errors also print their cause.
     */
    private static void printReceivedQueue(MessagingConsole console, PID mainPid, int timeoutMs) {
        try {
            Msg m = null;
            do {
                m = console.receive(mainPid, timeoutMs);
                if (m != null) {
                    System.out.println("Msg Recvd: " + m.toString());
                    if (m instanceof MsgError) {
                        MsgError msgError = (MsgError) m;
                        System.out.println(U.stringifyException(msgError.getCause()));
                    } else if (m instanceof MsgActionIds) {
                        MsgActionIds actionIds = (MsgActionIds) m;
                        System.out.println(actionIds.toString());
                    }
                }
            } while (m != null);
        } catch (InterruptedException ex) {
            System.out.println(U.stringifyException(ex));
            // Restores the interrupt flag cleared by the caught exception, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }

    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
    }

}
