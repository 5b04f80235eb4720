/*
 * Request and reply for campaign statistics: the first build names the campaigns and queues to ask
 * about. The second answers a request with a list of CampaignAttribute values, each tagged by a
 * KnownAttr. The reply swaps the request's pids, carries its queue list over and leaves campaigns
 * unset.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

import com.fasterxml.jackson.annotation.JsonValue;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.interfaces.WithPersistentDatabaseValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A message to get basic campaign statistics
 *
 */
public class MsgCampaignStats extends Msg_Controller {

    public List<String> campaigns;
    public List<String> queues;
    /**
     * Starts as an empty list, so a request made by the first build has no attributes but never a
     * null list.
     */
    public List<CampaignAttribute> attributes = new ArrayList<CampaignAttribute>();

    public static MsgCampaignStats build(PID fromPid, PID toPid, List<String> campaigns, List<String> queues) {
        MsgCampaignStats m = new MsgCampaignStats();

        m.setFromPid(fromPid);
        m.setToPid(toPid);
        m.campaigns = campaigns;
        m.queues = queues;

        return m;
    }

    public static MsgCampaignStats build(MsgCampaignStats req, List<CampaignAttribute> attribs) {
        MsgCampaignStats m = new MsgCampaignStats();
        m.setRecipients(req.getToPid(), req.getFromPid());

        m.queues = req.queues;
        m.attributes = attribs;

        return m;
    }

    // Statistic value item
    public static class CampaignAttribute {
        public KnownAttr attribute;
        public String campaign;
        public String queue;
        public String agent;
        public String value;

        public static CampaignAttribute build(KnownAttr attr, String camp, String queue, String agent, String value) {
            CampaignAttribute ci = new CampaignAttribute();

            ci.attribute = attr;
            ci.campaign = camp;
            ci.queue = queue;
            ci.agent = agent;
            ci.value = value;

            return ci;
        }

        public static CampaignAttribute build(KnownAttr attr, String camp, String queue, String agent, int value) {
            // Converts the int with Str.s and delegates to the string version.
            return build(attr, camp, queue, agent, Str.s(value));
        }

        @Override
        public String toString() {
            // The string fields are quoted, while the attribute prints through the enum's default
            // toString, which is its constant name.
            final StringBuilder sb = new StringBuilder("CampaignAttribute{")
                    .append("attribute=").append(attribute)
                    .append(", campaign='").append(campaign).append('\'')
                    .append(", queue='").append(queue).append('\'')
                    .append(", agent='").append(agent).append('\'')
                    .append(", value='").append(value).append('\'')
                    .append('}');
            return sb.toString();
        }
    }

    public static enum KnownAttr implements WithPersistentDatabaseValue {
        RESERVABLE_CALLS("WBT:RESERVABLE_CALLS"),
        INCOMPLETE_CALLS("WBT:INCOMPLETE_CALLS"),
        CAMPAIGN_CALLS_PLACED("WBT:CAMPAIGN_CALLS_PLACED"),
        CAMPAIGN_CALLS_TERMINATED("WBT:CAMPAIGN_CALLS_TERMINATED"),
        CAMPAIGN_EST_LEFT("WBT:CAMPAIGN_EST_LEFT"),
        CAMPAIGN_STATUS("WBT:CAMPAIGN_STATUS")
        ;

        private final String value;

        KnownAttr(String value) {
            this.value = value;
        }

        @JsonValue
        @Override
        public String toDatabaseValue() {
            return value;
        }
    }
}
