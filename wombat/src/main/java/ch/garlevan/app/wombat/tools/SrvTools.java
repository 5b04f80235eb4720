/*
 * Reloads a Campaign graph by evicting the campaign and its associated objects from a Hibernate
 * Session and loading it again. It also offers small helpers for time offsets and server type
 * lookup. The by-id and by-hopper-id variants first resolve a Campaign and then hand it to
 * deepRefreshCampaign. Callers must keep the returned instance, because the one passed in is
 * detached afterwards.
 */
package ch.garlevan.app.wombat.tools;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.ui.shared.enums.AmiHeadType;

import it.garlevan.tpf.U;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrvTools {

    final static Logger logger = LoggerFactory.getLogger(SrvTools.class);
    final static boolean LOG_REFRESHES = true;
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Collects the campaign, each call-list link with its list, each endpoint and trunk with its
     * server, and all three rule lists. It evicts them all, then loads the campaign by id so later
     * reads hit the database again. A null campaign gives null, but only after the refresh has
     * been logged.
     */
    public static Campaign deepRefreshCampaign(Session sess, Campaign campaign) {
        logRefreshes("deepRefreshCampaign:" + campaign);

        if (campaign == null) return null;
        
        // Used only for the log line after the reload; it starts from the campaign's hash and
        // folds in each evicted object's hash modulo 99.
        long campId = 0 + campaign.hashCode();


        // First construct a list
        List<Object> l = new ArrayList<Object>();
        l.add(campaign);

        for (CampaignsCallList ccl : campaign.getCl_list()) {
            l.add(ccl);
            l.add(ccl.getCl());
        }

        for (EndPoint ep : campaign.getEp_list()) {
            l.add(ep);
            l.add(ep.getAstSrv());
        }

        for (Trunk t : campaign.getTrunk_list()) {
            l.add(t);
            l.add(t.getAstSrv());
        }

        l.addAll(campaign.getRs_rule_list());
        l.addAll(campaign.getDisp_rule_list());
        l.addAll(campaign.getOh_rule_list());


        // Then invert and evict
        Collections.reverse(l);
        for (Object obj : l) {
            // Skips null entries, such as an endpoint or trunk whose server is unset.
            if (obj!=null) {
                logger.info("Evicting and refreshing {} ", obj.toString());
                sess.evict(obj);
                campId = (campId + obj.hashCode()) % 99;
            }
        }

        // Reload
        Campaign c = (Campaign) sess.load(Campaign.class, campaign.getCampaignId());
        logger.info("Sum of hashes: " + campId);
        return c;
    }


    public static Campaign deepRefreshCampaignById(Session sess, int campId) {
        logRefreshes("deepRefreshCampaignById:" + campId);
        
        Campaign c = (Campaign) sess.get(Campaign.class, campId);
        // The reloaded instance is returned, so callers do not get the evicted object from get().
        c = deepRefreshCampaign(sess, c);
        return c;
    }


    public static HopperCampaign deepRefreshCampaignByHcId(Session sess, int hopCampId) {
        try {
            logRefreshes("deepRefreshCampaignByHcId:" + hopCampId);

            // The campaign is swapped for its refreshed instance, so afterwards hc points at the
            // reloaded graph.
            HopperCampaign hc = (HopperCampaign) sess.load(HopperCampaign.class, hopCampId);
            if (hc != null) {
                Campaign c = hc.getCampaign();

                if (c != null) {
                    c = deepRefreshCampaign(sess, c);
                    hc.setCampaign(c);
                } else {
                    logger.error("Null campaign for hopCampaignId:" + hopCampId);
                }

            } else {
                logger.error("Null hopcampaign for hopCampaignId:" + hopCampId);
            }
            return hc;
            
        } catch (ObjectNotFoundException e) {
            logger.error("Missing object - Refreshing HopperCampaign: " + hopCampId, e);
            return null;
        }
    }



    public static Date addSecondsToNow(int seconds) {
        // The long literal keeps the product in long arithmetic: 3,000,000 seconds give
        // 3,000,000,000 ms, which is past the int range. Negative seconds give a time in the past.
        long c = new Date().getTime() + (1000l * seconds);
        return new Date(c);
    }

    public static String addSecondsToNowStr(int seconds) {
        return U.gtData("yyyy-MM-dd.HH:mm:ss", addSecondsToNow(seconds));
    }



    /**
     * Each refresh entry point calls this before doing any work, so a trace is written even when
     * the input later turns out to be null or missing.
     */
    private static void logRefreshes(String s) {
        if (LOG_REFRESHES) {
            logger.error("* Refresh: " + s);
        }
    }
    
    
    public static AmiHeadType getAmiType(AstServer obj) {
        return obj.asDTO().getServerType();
    }

    public static AmiHeadType getAmiType(String s) {
        AmiHeadType res = ch.garlevan.app.wombat.ui.shared.enums.AmiHeadType.ASTERISKAMI;

        // A leading "**" selects FAKEAMI and anything else gives ASTERISKAMI, e.g. "**test" gives
        // FAKEAMI and "pbx1" gives ASTERISKAMI; s must not be null.
        if (s.startsWith("**")) {
            res = ch.garlevan.app.wombat.ui.shared.enums.AmiHeadType.FAKEAMI;
        }

        return res;
    }

    



}
