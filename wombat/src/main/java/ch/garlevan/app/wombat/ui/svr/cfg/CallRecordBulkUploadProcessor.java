/*
 * Imports pasted text into a call list that the current user is allowed to see, saves the
 * resulting call records, and sends the request message back with a count of imported records. A
 * caller must first pass the message to setMessage, because process and getResponseMessages both
 * read the request it stores. Saving goes through commitCallRecords, which flushes and clears the
 * session in batches. The dedupe, partition and Partition helpers separately find which records
 * are not yet stored, querying the database one fixed-size batch at a time.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.msg.CallRecordBulkUploadMsg;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.app.wombat.ui.svr.importer.Importer;
import ch.garlevan.tpf.gwt.shared.exceptions.MissingSecKeyError;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import it.garlevan.tpf.U;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

public class CallRecordBulkUploadProcessor extends WombatHibernateProcessor {

    //<editor-fold defaultstate="collapsed" desc="// Attributi">
    CallRecordBulkUploadMsg request = null;

    /**
     * Collects the messages sent back to the client; getResponseMessages appends the request to
     * it.
     */
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    //</editor-fold>

    public ProcessorNeeds getNeeds() {
        // Starts from the framework defaults and then requires a user session with a logged-in
        // user before process can run.
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        pn.userMustBeloggedIn = true;
        return pn;
    }

    public List<TpfMsg> getResponseMessages() {
        // The request itself is the reply, carrying the out_message and status that process set on
        // it.
        response.add(request);
        return response;
    }

    public void setMessage(TpfMsg msg) {
        // The cast fails with ClassCastException if any other message type is passed in.
        request = (CallRecordBulkUploadMsg) msg;
    }

    @Override
    public void assertSecurityContext(ControllerType ct) throws Exception {
        // Access to this processor depends on the LIST security key.
        doAssertSecurityKey(ct, WbtKey.LIST.key);
    }

    public void process() throws TpfGwtException {
        // The list id comes in as text; the call list is loaded by its numeric value, among the
        // lists the user may see, and handed to the importer.
        int id = U.cint(request.in_listId);
        // The id restriction and the current user's key filter together ensure only a visible list
        // is returned. If the id does not exist or the filter hides it, uniqueResult gives null.
        CallList cl = (CallList) hibSess.createCriteria(CallList.class).add(Restrictions.idEq(id))
                .add(KeySecurity.filterByCurrentUser(hibSess, resourceConsole)).uniqueResult();
        // A list that is missing and a list that is hidden give the same error, so the caller
        // cannot tell the two cases apart.
        if (cl == null) throw new MissingSecKeyError();
        @SuppressWarnings("unchecked")
        List<CallRecord> l = Importer.factory(request.in_mode).importText(request.in_text, cl);
        // The records are saved as produced; the dedupe helper is not called on this path.
        commitCallRecords(hibSess, l);
        // The pasted text is replaced before the request goes back, so the whole upload is not
        // echoed to the client.
        request.in_text = "--";
        request.out_message = "Imported " + l.size() + " records.";
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    /**
     * Save a list of call records, flushing and clearing the session every 100 records.
     *
     * @throws HibernateException
     */
    public static void commitCallRecords(Session ses, List<CallRecord> l_records) throws HibernateException {
        // Every 100 saves the pending inserts are written and the session cache is emptied, which
        // keeps memory bounded on large imports. With 250 records this happens after the 100th and
        // 200th saves; the last 50 stay pending in the session. After a clear, records saved
        // earlier are detached from the session.
        int count = 0;
        for (CallRecord cr : l_records) {
            ses.save(cr);
            count++;
            if ((count % 100) == 0) {
                ses.flush();
                ses.clear();
            }
        }
    }

    /**
     * Returns the records that are not already on the database, checking them in batches of batchSize.
     */
    public static List<CallRecord> dedupe(Session ses, final List<CallRecord> l_records, int batchSize) {
        // With 250 records and batchSize 100, three queries run, for records 0-99, 100-199 and
        // 200-249. The results are concatenated batch by batch.
        List<List<CallRecord>> subLists = partition(l_records, batchSize);
        List<CallRecord> ret = new ArrayList<CallRecord>();
        for (List<CallRecord> l: subLists) {
            List<CallRecord> clean = findNotPresentOnDb(ses, l);
            ret.addAll(clean);
        }
        return ret;
    }

    /**
     * Builds one OR query over (listId, number) pairs, then removes every pair found in the
     * database from a map keyed by mkId. Whatever remains is new. Records with the same key in one
     * batch collapse to the last one put in the map. The returned order follows the HashMap, not
     * the input.
     */
    private static List<CallRecord> findNotPresentOnDb(Session ses, final List<CallRecord> l) {
        Map<String, CallRecord> mp = new HashMap<String, CallRecord>();
        Criteria c = ses.createCriteria(CallRecord.class);
        Disjunction d = Restrictions.disjunction();

        for (CallRecord cr: l) {
            // Each record contributes the condition listId = its list AND number = its number to
            // the combined OR.
            Conjunction cc = Restrictions.conjunction();
            Criterion r1 = Restrictions.eq("listId", cr.getListId());
            Criterion r2 = Restrictions.eq("number", cr.getNumber());
            cc.add(r1);
            cc.add(r2);
            d.add(cc);
            mp.put(mkId(cr), cr);
        }

        c.add(d);
        // Stored rows matching any pair come back here, and their keys are crossed off the map
        // below.
        List<CallRecord> l2 = c.list();
        for (CallRecord cr2: l2) {
            String id2 = mkId(cr2);
            if (mp.containsKey(id2)) {
                mp.remove(id2);
            }
        }
        List<CallRecord> remaining = new ArrayList<CallRecord>();
        for (CallRecord cr3: mp.values()) {
            remaining.add(cr3);
        }
        return remaining;
    }

    private static String mkId(CallRecord cr) {
        // The key joins the number and the list's id, for example number 0791234567 in list 7
        // gives "0791234567/L:7". Two records match only when both parts match.
        return "" + cr.getNumber() + "/L:" + cr.getListId().getListId();
    }

    /**
     * Checks the arguments and then returns a lazy Partition view over the caller's list, without
     * copying it.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        if (list == null) {
            throw new NullPointerException("'list' must not be null");
        }
        if (!(size > 0)) {
            throw new IllegalArgumentException("'size' must be greater than 0");
        }

        return new Partition<T>(list, size);
    }

    /**
     * View of a list as consecutive sublists of the given size; the last one may be shorter.
     */
    private static class Partition<T> extends AbstractList<List<T>> {

        final List<T> list;
        final int size;

        Partition(List<T> list, int size) {
            this.list = list;
            this.size = size;
        }

        @Override
        public List<T> get(int index) {
            int listSize = size();
            if (index < 0)
                throw new IndexOutOfBoundsException("index " + index + " must not be negative");
            if (index >= listSize)
                throw new IndexOutOfBoundsException("index value (" + index
                        + ") must be less than size (" + listSize + ")");
            int start = index * size;
            // Only the last chunk can be short: with 250 elements and size 100, chunk 2 runs from
            // 200 to min(300, 250) = 250.
            int end = Math.min(start + size, list.size());
            return list.subList(start, end);
        }

        public int size() {
            // Rounds the chunk count up: (250 + 99) / 100 = 3, and an empty list gives 0.
            return (list.size() + size - 1) / size;
        }

        /**
         * Returns true exactly when size() is 0, because an empty list has no chunks.
         */
        public boolean isEmpty() {
            return list.isEmpty();
        }

    }



}
