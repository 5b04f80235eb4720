/*
 * Takes the database from version 5 to 6 (0.5.8) by first preparing the tables the foreign keys
 * rely on, then adding one index plus one foreign key constraint per relation. doUpdate switches
 * arch_users and arch_classes to InnoDB and relaxes two astservers columns. It then passes each
 * constraint statement to addFkIfNotPresent, which pulls the table name and index name out of the
 * SQL text. The statement runs only when indexExists finds no index of that name. The preparation
 * must come first because most constraints below reference the two arch tables.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Added all foreign keys
 * 
 */
public class Ver0_5_8_foreignKeys extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 5;
    }

    public int getDbVersionAfter() {
        return 6;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.5.8";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        // MySQL enforces foreign keys only between InnoDB tables, so both arch tables are
        // converted before any constraint points at them. These statements carry no existence
        // check and run again on every pass.
        execSQL("Table arch_users to InnoDB", "ALTER TABLE `arch_users` ENGINE=InnoDB");
        execSQL("Table arch_classes to InnoDB", "ALTER TABLE `arch_classes` ENGINE=InnoDB");
        // The creator and modifier columns of astservers become nullable with a NULL default, so a
        // row with no such user can still satisfy the arch_users constraints added below. The
        // AFTER clauses fix their positions after msgEvery and sys_dt_creazione.
        execSQL("Arch types in astservers",
                "ALTER TABLE `astservers` "
                + " CHANGE COLUMN `sys_user_creazione` `sys_user_creazione` INT(11)  NULL DEFAULT NULL AFTER `msgEvery`,"
                + " CHANGE COLUMN `sys_user_modifica` `sys_user_modifica` INT(11)  NULL DEFAULT NULL AFTER `sys_dt_creazione`");

        // The other foreign keys
        addFkIfNotPresent("alter table call_logs add index FKC1A2CEF0B6380009 (callId), add constraint FKC1A2CEF0B6380009 foreign key (callId) references call_records (callId)");

        addFkIfNotPresent("alter table arch_classes add index FKABCBF93DADB59082 (sys_user_creazione), add constraint FKABCBF93DADB59082 foreign key (sys_user_creazione) references arch_users (user_id) ");
        addFkIfNotPresent("alter table arch_classes add index FKABCBF93DF8F99862 (sys_user_modifica), add constraint FKABCBF93DF8F99862 foreign key (sys_user_modifica) references arch_users (user_id) ");
        addFkIfNotPresent("alter table arch_syslog add index FK29D99560ADB59082 (sys_user_creazione), add constraint FK29D99560ADB59082 foreign key (sys_user_creazione) references arch_users (user_id) ");
        // arch_users references itself through its creator and modifier columns, and through
        // classe it references arch_classes, which was converted to InnoDB above.
        addFkIfNotPresent("alter table arch_users add index FKE8ACA8DFADB59082 (sys_user_creazione), add constraint FKE8ACA8DFADB59082 foreign key (sys_user_creazione) references arch_users (user_id) ");
        addFkIfNotPresent("alter table arch_users add index FKE8ACA8DFF8F99862 (sys_user_modifica), add constraint FKE8ACA8DFF8F99862 foreign key (sys_user_modifica) references arch_users (user_id) ");
        addFkIfNotPresent("alter table arch_users add index FKE8ACA8DFCD6A46F8 (classe), add constraint FKE8ACA8DFCD6A46F8 foreign key (classe) references arch_classes (id_classe) ");
        addFkIfNotPresent("alter table astservers add index FKB2DDC8CEADB59082 (sys_user_creazione), add constraint FKB2DDC8CEADB59082 foreign key (sys_user_creazione) references arch_users (user_id) ");
        addFkIfNotPresent("alter table astservers add index FKB2DDC8CEF8F99862 (sys_user_modifica), add constraint FKB2DDC8CEF8F99862 foreign key (sys_user_modifica) references arch_users (user_id) ");
        addFkIfNotPresent("alter table call_lists add index FK72B48274ADB59082 (sys_user_creazione), add constraint FK72B48274ADB59082 foreign key (sys_user_creazione) references arch_users (user_id) ");
        addFkIfNotPresent("alter table call_lists add index FK72B48274F8F99862 (sys_user_modifica), add constraint FK72B48274F8F99862 foreign key (sys_user_modifica) references arch_users (user_id) ");
        // This repeats the first call's index and constraint; when that call created them, this
        // one ends in the SKIPPED branch.
        addFkIfNotPresent("alter table call_logs add index FKC1A2CEF0B6380009 (callId), add constraint FKC1A2CEF0B6380009 foreign key (callId) references call_records (callId) ");
        addFkIfNotPresent("alter table call_logs add index FKC1A2CEF0D8CE307 (trunk), add constraint FKC1A2CEF0D8CE307 foreign key (trunk) references trunks (trunkId) ");
        addFkIfNotPresent("alter table call_logs add index FKC1A2CEF040363AEF (hopCamp), add constraint FKC1A2CEF040363AEF foreign key (hopCamp) references hopper (hopId) ");
        addFkIfNotPresent("alter table call_logs add index FKC1A2CEF0B539CE56 (listId), add constraint FKC1A2CEF0B539CE56 foreign key (listId) references call_lists (listId) ");
        addFkIfNotPresent("alter table call_record_attributes add index FK63F62E64B20F8738 (call_record_id), add constraint FK63F62E64B20F8738 foreign key (call_record_id) references call_records (callId) ");
        addFkIfNotPresent("alter table call_records add index FKCD4C0161B539CE56 (listId), add constraint FKCD4C0161B539CE56 foreign key (listId) references call_lists (listId) ");
        addFkIfNotPresent("alter table campaigns add index FKFD772163ADB59082 (sys_user_creazione), add constraint FKFD772163ADB59082 foreign key (sys_user_creazione) references arch_users (user_id) ");
        addFkIfNotPresent("alter table campaigns add index FKFD772163F8F99862 (sys_user_modifica), add constraint FKFD772163F8F99862 foreign key (sys_user_modifica) references arch_users (user_id) ");
        addFkIfNotPresent("alter table campaigns_cl add index FKA57B0C5DFBBB4C5 (highwater), add constraint FKA57B0C5DFBBB4C5 foreign key (highwater) references call_records (callId) ");
        addFkIfNotPresent("alter table campaigns_cl add index FKA57B0C5F6F0CC86 (cl), add constraint FKA57B0C5F6F0CC86 foreign key (cl) references call_lists (listId) ");
        addFkIfNotPresent("alter table campaigns_cl add index FKA57B0C5AA548B3C (campaignId), add constraint FKA57B0C5AA548B3C foreign key (campaignId) references campaigns (campaignId) ");
        addFkIfNotPresent("alter table campaigns_eps add index FK409E704C6772487C (epId), add constraint FK409E704C6772487C foreign key (epId) references endpoints (epId) ");
        addFkIfNotPresent("alter table campaigns_eps add index FK409E704CAA548B3C (campaignId), add constraint FK409E704CAA548B3C foreign key (campaignId) references campaigns (campaignId) ");
        addFkIfNotPresent("alter table campaigns_retries add index FK8D449E6A4D92BC9 (hopId), add constraint FK8D449E6A4D92BC9 foreign key (hopId) references hopper (hopId) ");
        addFkIfNotPresent("alter table campaigns_retries add index FK8D449E6A7BEA47F (cr), add constraint FK8D449E6A7BEA47F foreign key (cr) references call_records (callId) ");
        addFkIfNotPresent("alter table campaigns_tks add index FK409EA800AA548B3C (campaignId), add constraint FK409EA800AA548B3C foreign key (campaignId) references campaigns (campaignId) ");
        addFkIfNotPresent("alter table campaigns_tks add index FK409EA800C8745322 (trunkId), add constraint FK409EA800C8745322 foreign key (trunkId) references trunks (trunkId) ");
        addFkIfNotPresent("alter table endpoints add index FK911C957EADB59082 (sys_user_creazione), add constraint FK911C957EADB59082 foreign key (sys_user_creazione) references arch_users (user_id) ");
        addFkIfNotPresent("alter table endpoints add index FK911C957EF8F99862 (sys_user_modifica), add constraint FK911C957EF8F99862 foreign key (sys_user_modifica) references arch_users (user_id) ");
        addFkIfNotPresent("alter table endpoints add index FK911C957E8FED9BA1 (astId), add constraint FK911C957E8FED9BA1 foreign key (astId) references astservers (asteriskId) ");
        addFkIfNotPresent("alter table hop_calls add index FK12E6AE5FD8CE307 (trunk), add constraint FK12E6AE5FD8CE307 foreign key (trunk) references trunks (trunkId) ");
        addFkIfNotPresent("alter table hop_calls add index FK12E6AE5F4D92BC9 (hopId), add constraint FK12E6AE5F4D92BC9 foreign key (hopId) references hopper (hopId) ");
        addFkIfNotPresent("alter table hop_calls add index FK12E6AE5F6742BA21 (ep), add constraint FK12E6AE5F6742BA21 foreign key (ep) references endpoints (epId) ");
        addFkIfNotPresent("alter table hop_calls add index FK12E6AE5F7BEA47F (cr), add constraint FK12E6AE5F7BEA47F foreign key (cr) references call_records (callId) ");
        addFkIfNotPresent("alter table hopper add index FKB7C8CC34F0908221 (campaign), add constraint FKB7C8CC34F0908221 foreign key (campaign) references campaigns (campaignId) ");
        addFkIfNotPresent("alter table rsch_rules add index FKB5A855DEAA548B3C (campaignId), add constraint FKB5A855DEAA548B3C foreign key (campaignId) references campaigns (campaignId) ");
        addFkIfNotPresent("alter table trunks add index FKCC6F793FADB59082 (sys_user_creazione), add constraint FKCC6F793FADB59082 foreign key (sys_user_creazione) references arch_users (user_id) ");
        addFkIfNotPresent("alter table trunks add index FKCC6F793FF8F99862 (sys_user_modifica), add constraint FKCC6F793FF8F99862 foreign key (sys_user_modifica) references arch_users (user_id) ");
        addFkIfNotPresent("alter table trunks add index FKCC6F793F8FED9BA1 (astId), add constraint FKCC6F793F8FED9BA1 foreign key (astId) references astservers (asteriskId) ");



        // OK is recorded after every statement above has been attempted, whatever
        // addFkIfNotPresent reported for individual keys; isUpdateOk still reflects the inherited
        // dbErrors flag.
        setUpdateDescription("OK", UpdatePerformed.State.OK);
    }

    /**
     * Runs one 'alter table T add index I ..., add constraint ...' statement unless table T
     * already has an index named I. The case-insensitive pattern must match the whole string, and
     * its lazy groups stop at the first ' add index ' and at the next space. For the hopper
     * statement, this gives tblName hopper and indexName FKB7C8CC34F0908221. Presence is judged by
     * the index alone, so an existing index of that name skips the constraint too. If the pattern
     * cannot match the text, both names stay empty, and an ERROR description is recorded with
     * nothing executed.
     */
    private void addFkIfNotPresent(String sql) {
        Pattern p = Pattern.compile("^alter table (.+?) add index (.+?) .+", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(sql);
        // Empty defaults let the length check below detect a failed match.
        String tblName = "";
        String indexName = "";
        if (m.matches()) {
            tblName = m.group(1);
            indexName = m.group(2);
        }
        // Both groups need at least one character, so any match yields non-empty names, and this
        // test separates matched text from unmatched text.
        if ( tblName.length()>0 && indexName.length()> 0 ) {
            if (indexExists(tblName, indexName)) {
                // Every statement passed in gives its index and its constraint the same name, so
                // finding the index is taken to mean the key is present.
                setUpdateDescription("Foreign key " +indexName+ " already present on table " + tblName, UpdatePerformed.State.SKIPPED);
            } else {
                execSQL("Creating foreign key " + indexName + " on table " + tblName, sql);
            }
        } else {
            setUpdateDescription("Could not parse query", UpdatePerformed.State.ERROR);
        }
    }

    @Override
    public void checkSanity() {
        /// nothing to do
    }

    @Override
    public boolean isUpdateOk() {
        return !dbErrors;
    }
}
