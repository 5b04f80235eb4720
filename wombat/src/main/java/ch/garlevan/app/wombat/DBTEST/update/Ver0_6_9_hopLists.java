/*
 * Creates hop_lists, which links hopper rows to call_lists rows, and adds its two foreign keys,
 * taking the schema from version 11 to 12 (named 0.6.9). doUpdate runs the CREATE first and then
 * passes each ALTER to addFkIfNotPresent. That method parses the table and index names out of the
 * statement text to decide whether to run it. Any Throwable from these steps is caught and
 * recorded as an ERROR description instead of propagating.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.U;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * This update adds the hop_lists table to interconnect hoppers and call lists
 *
 */
public class Ver0_6_9_hopLists extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 11;
    }

    @Override
    public int getDbVersionAfter() {
        return 12;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.6.9";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        // InnoDB is needed because MySQL enforces foreign keys only on InnoDB tables; the primary
        // key is bagId, while hopListId and list are the foreign-key columns.
        String sqlCreate = "CREATE TABLE IF NOT EXISTS `hop_lists` ("
                + "\t`hopListId` INT(10) unsigned NOT NULL,"
                + "\t`enabled` BIT(1) NOT NULL,"
                + "\t`finished` BIT(1) NOT NULL,"
                + "\t`list` INT(10) unsigned NOT NULL,"
                + "\t`highWaterMark` INT(11) NOT NULL,"
                + "\t`bagId` INT(11) NOT NULL,"
                + "\tPRIMARY KEY (`bagId`) "
                + ") "
                + " COLLATE='latin1_swedish_ci' "
                + "ENGINE=InnoDB "
                + " ROW_FORMAT=DEFAULT ";

        // The index and the constraint share one name; addFkIfNotPresent looks up that name with
        // indexExists to tell whether the statement already ran.
        String sql_FK_lists = "alter table hop_lists  "
                + "add index FK1369401FF72370BB (list),  "
                + "add constraint FK1369401FF72370BB foreign key (list) references call_lists (listId)";

        String sql_FK_hopper = "alter table hop_lists  add index FK1369401F285E0067 (hopListId), "
                + "add constraint FK1369401F285E0067 foreign key (hopListId) references hopper (hopId)";


        try {
            // Uses IF NOT EXISTS, so on a second run the existing table is left in place.
            this.execSQL("Creating table hop_lists", sqlCreate);
            // Must follow the CREATE: both ALTERs target hop_lists, and they also need
            // call_lists.listId and hopper.hopId to exist.
            this.addFkIfNotPresent(sql_FK_lists);
            this.addFkIfNotPresent(sql_FK_hopper);
            this.setUpdateDescription("OK", UpdatePerformed.State.OK);
        } catch (Throwable t) {
            this.setUpdateDescription(U.stringifyException(t), UpdatePerformed.State.ERROR);
        }
    }

    /**
     * The lazy groups take the text after "alter table" up to " add index " as the table, and the
     * next space-delimited word as the index, so statements must keep that leading shape; for
     * sql_FK_hopper the index group is FK1369401F285E0067.
     */
    private void addFkIfNotPresent(String sql) {
        Pattern p = Pattern.compile("^alter table (.+?) add index (.+?) .+", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(sql);

        String table = "";
        String index = "";

        if (m.matches()) {
            table = m.group(1);
            index = m.group(2);
        }

        // Empty groups mean the statement did not match the pattern; it is then not executed at
        // all.
        if (table.length() > 0 && index.length() > 0) {

            if (indexExists(table, index)) {
                setUpdateDescription("Foreign key " + index + " already present on table " + table, UpdatePerformed.State.SKIPPED);
            } else {
                this.execSQL("Creating foreign key " + index + " on table " + table, sql);
            }

        } else {
            this.setUpdateDescription("Could not parse query", UpdatePerformed.State.ERROR);
        }

    }

    @Override
    public void checkSanity() {
    }

    @Override
    public boolean isUpdateOk() {
        return (!dbErrors);
    }
}
