/*
 * Holds the ordered list of schema update modules for an existing database and exposes two static
 * helpers. getUpdateSuite hands the base schema updater its modules. getMaxUpdateVersion and
 * getJson each create a fresh updater and return what a base class method gives for it.
 * WbtDbTester takes getMaxUpdateVersion as the version a database must have reached, so it decides
 * when runCheck reports DB_NEEDS_UPGRADE.
 */
package ch.garlevan.app.wombat.DBTEST;

import ch.garlevan.app.wombat.DBTEST.update.Ver0_3_15;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_3_21;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_4_9;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_5_10_loggingAlias;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_5_10_noMoreRunning;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_5_11_indexByRunMode;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_5_4;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_5_4b;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_5_8_foreignKeys;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_6_11_subEp;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_6_15_reverseDialing;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_6_16_secKeys;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_6_1_licenses;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_6_5_defKeys;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_6_9_hopLists;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_7_1_nuovoDb;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_7_1b_indexOnNumber;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_7_5_1_Utf8;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_7_5_tabelleSeparateLog;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_7_5b_ConvertiLog;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_7_7_emails;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_2_epdescription;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_2_indexByWombatId;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_4_boost;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_5_camp_trunk;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_6_disposition_rules;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_7_campaigns_opening_hours;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_7b_opening_hours;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_7c_pk_hop_calls;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_8_7d_pk_logf;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_9_0_logf_byAstUnique;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_9_3_qm_attributes_as_vars;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_9_4_delete_rules;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_9_5_async_log;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_9_5b_wrong_index_retries;
import ch.garlevan.app.wombat.DBTEST.update.Ver1606_new_bagId;
import ch.garlevan.app.wombat.DBTEST.update.Ver1805_encrpwd;
import ch.garlevan.app.wombat.DBTEST.update.Ver1805a_rate_limiting_trunks;
import ch.garlevan.app.wombat.DBTEST.update.Ver1805b_ami_head_type;
import ch.garlevan.app.wombat.DBTEST.update.Ver210506_ep_api;
import ch.garlevan.tpf.dbcreator.dbtest.BaseDbMaintModule;
import ch.garlevan.tpf.dbcreator.dbtest.BaseSchemaUpdater;

import java.util.ArrayList;
import java.util.List;

public class WbtUpdater extends BaseSchemaUpdater {

    /**
     * A new list with newly created modules is built on every call, so no module instance is
     * shared between calls.
     */
    public List<BaseDbMaintModule> getUpdateSuite() {
        
        // Position in this list is the order handed to the base updater. It mostly follows the
        // versions in the class names, but Ver0_7_5b_ConvertiLog is placed before Ver0_7_5_1_Utf8,
        // so the sequence comes from position, not from sorting the names.
        List<BaseDbMaintModule> upd = new ArrayList<>();
        upd.add( new Ver0_3_15() );
        upd.add( new Ver0_3_21() );
        upd.add( new Ver0_4_9() );
        upd.add( new Ver0_5_4() );
        upd.add( new Ver0_5_4b() );
        upd.add( new Ver0_5_8_foreignKeys() );
        upd.add( new Ver0_5_10_loggingAlias() );
        upd.add( new Ver0_5_10_noMoreRunning() );
        upd.add( new Ver0_5_11_indexByRunMode() );
        upd.add( new Ver0_6_1_licenses() );
        upd.add( new Ver0_6_5_defKeys() );
        upd.add( new Ver0_6_9_hopLists() );
        upd.add( new Ver0_6_11_subEp() );
        upd.add( new Ver0_6_15_reverseDialing() );
        upd.add( new Ver0_6_16_secKeys() );
        upd.add( new Ver0_7_1_nuovoDb() );
        upd.add( new Ver0_7_1b_indexOnNumber() );
        upd.add( new Ver0_7_5_tabelleSeparateLog() );
        upd.add( new Ver0_7_5b_ConvertiLog() );
        upd.add( new Ver0_7_5_1_Utf8() );
        upd.add( new Ver0_7_7_emails() );
        upd.add( new Ver0_8_2_epdescription() );
        upd.add( new Ver0_8_2_indexByWombatId() );
        upd.add( new Ver0_8_4_boost());
        upd.add( new Ver0_8_5_camp_trunk());
        upd.add( new Ver0_8_6_disposition_rules());
        upd.add( new Ver0_8_7_campaigns_opening_hours());
        upd.add( new Ver0_8_7b_opening_hours());
        upd.add( new Ver0_8_7c_pk_hop_calls());
        upd.add( new Ver0_8_7d_pk_logf());        
        upd.add( new Ver0_9_0_logf_byAstUnique());
        upd.add( new Ver0_9_3_qm_attributes_as_vars());
        upd.add( new Ver0_9_4_delete_rules());
        upd.add( new Ver0_9_5_async_log());
        upd.add( new Ver0_9_5b_wrong_index_retries());
        // From here the class names switch from the dotted 0.x scheme to plain numbers, and the
        // list places them after every 0.9 module.
        upd.add( new Ver1606_new_bagId());
        upd.add( new Ver1805_encrpwd());
        upd.add( new Ver1805a_rate_limiting_trunks());
        upd.add( new Ver1805b_ami_head_type());
        // Last entry of the suite; a module added after it becomes the final step.
        upd.add( new Ver210506_ep_api());

        return upd;        
    }

    /**
     * Delegates to the base class on a throwaway instance; WbtDbTester.getCurrentDbVersion calls
     * this on each runCheck, so each check creates a new updater.
     */
    public static int getMaxUpdateVersion() {
        WbtUpdater upd = new WbtUpdater();
        return upd.getMaximumUpdateVersion();
    }

    /**
     * Same pattern: a new instance is made and the base class's getJsonForUpdateModules result is
     * returned unchanged.
     */
    public static String getJson() {
        WbtUpdater upd = new WbtUpdater();
        return upd.getJsonForUpdateModules();
    }
}
