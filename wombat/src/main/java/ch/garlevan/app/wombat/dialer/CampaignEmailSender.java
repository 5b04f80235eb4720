/*
 * Builds a localized text summary of a hopper campaign's status and sends it as an email through
 * the process registered as WD/WOMBAT_HELPER on the messaging bus. Recipients come from the
 * campaign's address field, split on whitespace. When the recipient list is empty or the helper
 * cannot be found, it logs an error and sends nothing.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.messages.MsgSendEmail;
import ch.garlevan.app.wombat.ui.shared.CampaignStatsTracker;
import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg;
import ch.garlevan.app.wombat.ui.svr.TranslationSingleton;
import ch.garlevan.app.wombat.ui.svr.rt.HopperCampaignProcessor;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.tpf.gwt.shared.text.TextLocalizer;
import ch.garlevan.tpf.gwt.shared.text.TextLocalizerOracle;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A static class to send campaign status emails through the helper process.
 */
public class CampaignEmailSender {

    private static final Logger logger = LoggerFactory.getLogger(CampaignEmailSender.class);


    public static void sendEmail(MessagingConsole bus, PID src, HopperCampaign hcamp ) {
        HopperCampaignMsg.CampaignStatusInfo csi = HopperCampaignProcessor.buildcampaignStatusInfo(hcamp);


        String sCampaignStats = CampaignStatsTracker.asTextDescription(csi);
        // The stats text passes through a TextLocalizer whose oracle resolves each code with
        // TranslationSingleton.k, so the body matches the server's language.
        TextLocalizer ll = new TextLocalizer( new TextLocalizerOracle() {
            @Override
            public String lookup(String code) {
                return TranslationSingleton.k(code);
            }
        } );
        sCampaignStats = ll.localize(sCampaignStats);
        List<String> lTo = getEmailAddresses(hcamp.getCampaign());

        // The subject joins a fixed tag, translated labels, the campaign name and its state, each
        // separated by a single space.
        String emailSubj = "[WombatDialer] "
            + TranslationSingleton.k("email_subj_campaign")
            + " " + csi.name
            + " " + TranslationSingleton.k("email_subj_state")
            + " " + csi.state;

        if(lTo.isEmpty()) {
            logger.error("No e-mail recipients for " + csi.name);
        } else {
            // Build Email
            PID pid_helper = bus.findByDescription("WD/WOMBAT_HELPER");
            if(pid_helper != null) {
                // Send email
                bus.send(MsgSendEmail.build(src, pid_helper, lTo, emailSubj, sCampaignStats));
            } else {
                logger.error("Looks like there is no PID for WD/WOMBAT_HELPER - Cannot send email");
            }
        }
    }


    private static List<String> getEmailAddresses(Campaign campaign ) {
        // Trims the address field and splits it on runs of spaces, tabs or newlines; Arrays.asList
        // returns a fixed-size list backed by the array.
        String[] e = TU.s(campaign.getEmailAddresses()).trim().split("\\s+");
        return Arrays.asList(e);
    }
}
