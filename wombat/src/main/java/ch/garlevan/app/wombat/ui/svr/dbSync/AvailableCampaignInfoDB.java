package ch.garlevan.app.wombat.ui.svr.dbSync;

import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg.AvailableCampaignInfo;
import ch.garlevan.oss.ObjectiveSync.ObjectiveFetch;

import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps every campaign, running or not, into AvailableCampaignInfo messages; a campaign is running
 * when it has a hopper run not in a closed mode. When a user is set, rows whose campaign security
 * key the user lacks are dropped.
 */
public class AvailableCampaignInfoDB extends ObjectiveFetch<HopperViewPlainMsg.AvailableCampaignInfo> {

    private static Logger logger = LoggerFactory.getLogger(AvailableCampaignInfoDB.class);

    private LUser user = null;

    @Override
    public AvailableCampaignInfo load(ResultSet rs) throws SQLException {
        if (user != null) {
            String mySec = rs.getString("securityKey");
            if (!user.hasKey(mySec)) return null;
        }

        AvailableCampaignInfo msg = new AvailableCampaignInfo();

        msg.campaignId = rs.getInt("campaignId");
        msg.name = rs.getString("name");
        msg.isRunning = rs.getInt("nRunning") > 0;
        msg.secKey = rs.getString("securityKey");

        return msg;
    }

    public static List<AvailableCampaignInfo> findAll(Connection conn, LUser user) throws TechException
    {
        String sql = " SELECT C.campaignId, C.name, C.securityKey, " +
                "        ( SELECT COUNT(*) FROM hopper H " +
                "           WHERE H.campaign = C.campaignId " +
                "             AND H.runMode NOT IN (" + CampaignStatusInfoDB.modesClosed + ") ) AS nRunning " +
                " FROM campaigns C ";
        try {
            AvailableCampaignInfoDB dbRes = new AvailableCampaignInfoDB();
            dbRes.user = user;
            return dbRes.queryDirect(conn, sql);
        } catch (SQLException ex) {
            logger.error("Error querying", ex);
            throw new TechException(ex.toString());
        }
    }

} // End of class
