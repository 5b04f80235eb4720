/*
 * Runs fixed call scenarios against Asterisk managers through the AmiDialer helpers; main runs
 * only ami18_kevin. Each scenario connects with discovery on, dials one call tagged with a numeric
 * id, waits for that id to leave the live states and then stops the process. A timeout at any step
 * surfaces as an AssertionError from waitForMsg and skips the later steps, stopAMI included.
 */
package ch.garlevan.app.wombat.AMI.runnableStubs;

import ch.garlevan.app.wombat.messages.MsgQueryCallStatus;

public class RunAmiDialer extends AmiDialer {
    
    public static void main(String[] args) {                
        ami18_kevin();
    }
        
    public static void ami18() {
        RunAmiDialer ad = new RunAmiDialer();
        ad.startAMI("10.10.5.18", 5038, "wombat", "PASSWORD_1", true);
        logger.warn("Dialling");
        ad.dial("Local/123@wdtkallanswered-br", "100", "wdep", 123456);
        ad.waitForMsg(new WaitForCallTerminated(123456), 30000);
        ad.stopAMI();
    }

    // + prefisso -> deve dare errore.
    public static void amiFake() {
        RunAmiDialer ad = new RunAmiDialer();
        // The host carries a prefix here, and SrvTools.getAmiType reads the host when startAMI
        // picks the head type.
        ad.startAMI("**10.10.5.18", 5038, "wombat", "PASSWORD_1", true);
        logger.warn("Dialling");
        ad.dial("Local/123@wdtkallanswered-br", "100", "wdep", 123456);
        ad.waitForMsg(new WaitForCallTerminated(123456), 30000);
        ad.stopAMI();
    }
    
    
    /**
     * SIP2DIRECT
     */
    public static void ami27() {
        logger.warn("AMI sul 27 - SIP2SIP");
        RunAmiDialer ad = new RunAmiDialer();
        ad.startAMI("10.10.5.27", 5038, "admin2", "PASSWORD_2", true);
        ad.dial("SIP/200", "201", "from-internal", 123456);
        // This scenario waits up to 300000 ms for the call to end, ten times the 30000 ms the
        // others allow.
        ad.waitForMsg(new WaitForCallTerminated(123456), 300000);
        ad.stopAMI();
    }

    public static void ami27_thoughQ() {
        logger.warn("AMI sul 27 - SIP2Q");
        RunAmiDialer ad = new RunAmiDialer();
        ad.startAMI("10.10.5.27", 5038, "admin2", "PASSWORD_2", true);
        ad.dial("Local/201@from-internal", "300", "from-internal", 123456);
        ad.waitForMsg(new WaitForCallTerminated(123456), 30000);
        ad.stopAMI();
    }

    public static void ami24_sip2sip() {
        logger.warn("AMI sul 24 - Test T01b-1 telecast S-S");
        RunAmiDialer ad = new RunAmiDialer();
        ad.startAMI("10.10.5.24", 5038, "wombat", "PASSWORD_1", true);
        ad.dial("SIP/wdtrunk/200", "100", "msqtest", 123456);
        
        // Waiting for CONNECTED first means the status query below is sent only once the call is
        // up; the later wait then allows 90000 ms for it to end.
        ad.waitForMsg(new WaitForCallConnected(123456), 30000);
        ad.send(MsgQueryCallStatus.build(ad.myPID, ad.ami, "", 123456));
        
        ad.waitForMsg(new WaitForCallTerminated(123456), 90000);
        ad.stopAMI();
    }

    public static void ami18_kevin() {
        RunAmiDialer ad = new RunAmiDialer();
        ad.startAMI("10.10.5.18", 5038, "wombat", "PASSWORD_1", true);
        logger.warn("Dialling");        
        // The id passed here must equal the one given to WaitForCallTerminated below, because that
        // predicate matches on it.
        ad.dial("Local/200@wdtrunk", "100", "msqtest", 271938638);
        ad.waitForMsg(new WaitForCallTerminated(271938638), 30000);
        ad.stopAMI();
    }
}
