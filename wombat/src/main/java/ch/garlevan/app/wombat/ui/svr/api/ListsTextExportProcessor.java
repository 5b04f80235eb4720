/*
 * Exports all call records of one list as a downloadable plain-text or CSV file for a logged-in
 * user. process picks the export mode from the "mode" parameter and builds the body with
 * buildList. It then derives the file name and content type from the list's name.
 * getResponseMessages copies the body, content type and file name into the JspMessage so the
 * response is served as a file.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.ui.shared.msg.CallRecordBulkUploadMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.ListsTextExportMsg;
import ch.garlevan.app.wombat.ui.svr.importer.Importer;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * Export a list to text
 */
public class ListsTextExportProcessor extends BaseApiProcessor {

  ListsTextExportMsg request = null;

  public TpfMsg getResponseMsg() {
    return request;
  }

  public ProcessorNeeds getNeeds() {
    // Unlike the other processors here, this one asks for a user session and a logged-in user as
    // well as a database connection.
    ProcessorNeeds pn = ProcessorNeeds.buildDefault();
    pn.requiresUserSession = true;
    pn.userMustBeloggedIn = true;
    pn.requiresDbConnection = true;
    return pn;
  }

  public void setMessage(TpfMsg msg) {
    request = (ListsTextExportMsg) msg;
  }

  String responseType = "";
  String fileName = "";

  public void process() throws TpfGwtException {
    // A request without a logged-on user fails with an exception rather than a KO response.
    if (!resourceConsole.getLUser().userLoggedOn()) {
      throw new IllegalArgumentException("You need to be logged on to export calls");
    }

    // Only a positive listId is exported; any other value leads to the KO branch below.
    int listId = U.cint(request.getParm("listId"));
    CallRecordBulkUploadMsg.BulkUploadMode mode = CallRecordBulkUploadMsg.BulkUploadMode.FREE_ATTRIBUTES;
    responseType = "text/plain";

    // Any mode other than "csv" (case-insensitive) keeps the FREE_ATTRIBUTES export.
    if (request.getParm("mode").equalsIgnoreCase("csv")) {
      mode = CallRecordBulkUploadMsg.BulkUploadMode.CSV;
    }

    if (listId > 0) {
      setResponseOK(buildList(listId, mode));

      // Example: list "Leads" in CSV mode gives the file name Leads.csv with content type
      // text/csv.
      String listName = getListName(listId);
      switch (mode) {
        case FREE_ATTRIBUTES:
          fileName = listName + ".txt";
          responseType = "text/plain";
          break;

        case CSV:
          fileName = listName + ".csv";
          responseType = "text/csv";
          break;
      }


    } else {
      setResponseKO("Unknown operation: zero msg ");
    }
  }

  private String buildList(int listId, CallRecordBulkUploadMsg.BulkUploadMode mode) {
    Importer importer = Importer.factory(mode);

    // The alias joins CallRecord's listId association, and the restriction keeps the records whose
    // list has this id. No ordering is set, so records come back in database order.
    Criteria crit = hibSess.createCriteria(CallRecord.class);
    crit.createAlias("listId", "listId_");
    crit.add(Restrictions.eq("listId_.listId", listId));
    return importer.export(crit.list(), "");
  }

  private String getListName(int listId) {
    // Hibernate's load may return a proxy, so a missing list surfaces only when getName touches
    // it.
    CallList cl = (CallList) hibSess.load(CallList.class, listId);
    return cl.getName();
  }

  /**
   * Override madness
   */
  public List<TpfMsg> getResponseMessages() {
    TpfMsg msg = getResponseMsg();
    msg.responseMessage = resp_descr;
    msg.responseStatus = resp_svcStatus;


    // The export body, content type and file name reach the client only when the request is a
    // JspMessage.
    if (msg instanceof JspMessage) {
      JspMessage m = (JspMessage) msg;
      m.htmlOut = resp_descr;
      m.contentType = responseType;
      m.fileName = fileName;
    }

    response.add(msg);
    return response;
  }

}
