/*
 * Handles list API requests. "addToList" turns pipe-separated numbers into call records on a named
 * list, creating the list if it is missing, optionally deduplicates them in chunks of 200, and
 * commits them. "stowAway" renames an existing list to a name not yet in use and hides it. Both
 * work through the inherited Hibernate session and report through setResponseOK or setResponseKO.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.ui.shared.msg.CallRecordBulkUploadMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.ListsApiMsg;
import ch.garlevan.app.wombat.ui.svr.cfg.CallRecordBulkUploadProcessor;
import ch.garlevan.app.wombat.ui.svr.importer.Importer;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.util.List;

/**
 * Processor to call APIs
 */
public class ListsApiProcessor extends BaseApiProcessor {

  ListsApiMsg request = null;

  public TpfMsg getResponseMsg() {
    return request;
  }

  public ProcessorNeeds getNeeds() {
    return processorWithDbNoSession();
  }

  public void setMessage(TpfMsg msg) {
    request = (ListsApiMsg) msg;
  }

  public void process() throws TpfGwtException {
    String op = request.getParm("op");

    if (op.equalsIgnoreCase("addToList")) {

      // Dedupe is on only when the parameter converts to a number above zero, such as "1" or "5".
      final boolean dedupe = U.cint(request.getParm("dedupe")) > 0;
      addNumbersToList(request.getParm("list"),
                       request.getParm("numbers"),
                       dedupe);

    } else if (op.equalsIgnoreCase("stowAway")) {

      stowAwayList(
              request.getParm("list"),
              request.getParm("as"),
              true);

    } else {
      setResponseKO("Unknown operation: " + op);
    }
  }


  private void addNumbersToList(String listName, String numbers, boolean dedupe) {
    // The existing list is looked up first, so repeated calls append to the same list instead of
    // creating another.
    CallList list = fetchCallListByName(listName);
    if (list == null) {
      list = buildNewCallList(listName);
    }

    // Pipes to newline
    String listCsv = pipes2newlines(numbers);

    // The newline-joined text is what the importer parses, producing records attached to the list.
    Importer importer = Importer.factory(CallRecordBulkUploadMsg.BulkUploadMode.FREE_ATTRIBUTES);
    List<CallRecord> recs = importer.importText(listCsv, list);
    if (dedupe) {
      final int chunkSize = 200;
      // The chunk size of 200 sets how many records each dedupe step handles against the session.
      recs = CallRecordBulkUploadProcessor.dedupe(hibSess, recs, chunkSize);
    }

    CallRecordBulkUploadProcessor.commitCallRecords(hibSess, recs);
    // recs.size() is read after deduplication, so the message counts the records actually
    // committed.
    setResponseOK("List: " + listName + " - added " + recs.size() + " numbers ");

  }


  private CallList buildNewCallList(String listName) {
    CallList cl = CallList.build(listName);
    // The list is saved at once so it is in the session before the new records point to it.
    hibSess.save(cl);
    return cl;
  }


  private String pipes2newlines(String nums) {
    String PIPE = "\\|";
    // The character class matches a single pipe. "123|456" becomes "123\n456\n", and "1||2" keeps
    // an empty middle line. String.split drops trailing empty chunks, so "123||" gives only
    // "123\n".
    String chunks[] = nums.split("[" + PIPE + "]");
    StringBuilder buf = new StringBuilder();
    for (String n : chunks) {
      buf.append(n).append("\n");
    }

    return buf.toString();
  }


  private void stowAwayList(String listName, String as, boolean hide) {
    try {
      // A missing source list or a target name already in use makes one of these calls throw,
      // which ends in the catch below without renaming anything.
      CallList cl = fetchExistingCallListByName(listName);
      assertCallListDoesNotExist(as);
      cl.setName(as);

      if (hide) {
        cl.setIsHidden(true);
      }
      setResponseOK(Str.str("Call List: '", listName, "' stowed away as ", as));

    } catch (Throwable t) {
      logSyslogApi("[ERROR] StowAway", listName, U.stringifyException(t));
      // The KO response carries only the exception message; the full trace goes to the syslog
      // entry.
      setResponseKO(t.getMessage());
    }
  }
}
