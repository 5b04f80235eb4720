/*
 * Carries one logged call attempt as a flat, serializable record: list, trunk, ast, ep, campaign
 * and run identifiers with their names, plus the number, timings, status and retry data of the
 * attempt itself. Every field starts at zero, an empty string or, for the two dates, null, and the
 * accessors store and return values unchanged. The SORT_ constants hold property names as plain
 * strings.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class LogFactDto implements DTO, IsSerializable {

  /**
   * Three constants (campaign, list and trunk names) carry a dimensions_ path prefix, while the
   * others equal a field name of this class exactly, such as SORT_TALK and talk; keep them in step
   * if a field is renamed.
   */
  public static final String SORT_CAMPAIGN = "dimensions_.campName";
  public static final String SORT_NUMBER = "callNumber";
  public static final String SORT_ATTEMPTED = "attempted";
  public static final String SORT_WAITPRE = "waitPre";
  public static final String SORT_WAITAFTER = "waitAfter";
  public static final String SORT_TALK = "talk";
  public static final String SORT_SUBEP = "subEp";
  public static final String SORT_STATUSCODE = "statusCode";
  public static final String SORT_STATUSEXT = "statusExt";
  public static final String SORT_LISTNAME = "dimensions_.listName";
  public static final String SORT_TRUNKNAME = "dimensions_.trunkName";
  public static final String SORT_N_RETRY = "nRetry";
  public static final String SORT_NEXT_RETRY = "nextRetry";

  /**
   * Fields are package-private, so classes in this package can read and write them without the
   * accessors.
   */
  int dim_id = 0;
  /**
   * Each id is stored next to its matching name and both are set independently; nothing here keeps
   * a pair consistent.
   */
  int listId = 0;
  String listName = "";
  int trunkId = 0;
  String trunkName = "";
  int astId = 0;
  String astName = "";
  int epId = 0;
  String epName = "";
  int campId = 0;
  String campName = "";
  int runId = 0;
  String runName = "";
  /**
   * Dates default to null, unlike the int and String fields, so code that formats runStarted or
   * attempted must handle an unset value.
   */
  Date runStarted = null;
  int id = 0;
  int callId = 0;
  String callNumber = "";
  String numberDialed = "";
  String attributes = "";
  Date attempted = null;
  /**
   * waitPre, waitAfter and talk are plain ints with no unit stated in this class; zero is both the
   * default and a valid value, so unset and zero cannot be told apart.
   */
  int waitPre = 0;
  int waitAfter = 0;
  int talk = 0;
  String statusCode = "";
  String astChannel = "";
  String astUnique = "";
  int nRetry = 0;
  String statusExt = "";
  int nextRetry = 0;
  String wombatId = "";
  String subEp = "";
  String bridgedChannel = "";

  public LogFactDto() {
  }

  public String getAstChannel() {
    return astChannel;
  }

  public void setAstChannel(String astChannel) {
    this.astChannel = astChannel;
  }

  public int getAstId() {
    return astId;
  }

  public void setAstId(int astId) {
    this.astId = astId;
  }

  public String getAstName() {
    return astName;
  }

  public void setAstName(String astName) {
    this.astName = astName;
  }

  public String getAstUnique() {
    return astUnique;
  }

  public void setAstUnique(String astUnique) {
    this.astUnique = astUnique;
  }

  /**
   * Returns the stored Date reference itself, so changing the returned object changes this record
   * too.
   */
  public Date getAttempted() {
    return attempted;
  }

  public void setAttempted(Date attempted) {
    this.attempted = attempted;
  }

  public String getAttributes() {
    return attributes;
  }

  public void setAttributes(String attributes) {
    this.attributes = attributes;
  }

  public int getCallId() {
    return callId;
  }

  public void setCallId(int callId) {
    this.callId = callId;
  }

  public String getCallNumber() {
    return callNumber;
  }

  public void setCallNumber(String callNumber) {
    this.callNumber = callNumber;
  }

  public int getCampId() {
    return campId;
  }

  public void setCampId(int campId) {
    this.campId = campId;
  }

  public String getCampName() {
    return campName;
  }

  public void setCampName(String campName) {
    this.campName = campName;
  }

  /**
   * Bean introspection derives the property name dim_id from getDim_id, the same as the field
   * name.
   */
  public int getDim_id() {
    return dim_id;
  }

  public void setDim_id(int dim_id) {
    this.dim_id = dim_id;
  }

  public int getEpId() {
    return epId;
  }

  public void setEpId(int epId) {
    this.epId = epId;
  }

  public String getEpName() {
    return epName;
  }

  public void setEpName(String epName) {
    this.epName = epName;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getListId() {
    return listId;
  }

  public void setListId(int listId) {
    this.listId = listId;
  }

  public String getListName() {
    return listName;
  }

  public void setListName(String listName) {
    this.listName = listName;
  }

  /**
   * Bean introspection derives the property name nRetry from getnRetry, matching the field and
   * SORT_N_RETRY; renaming it to getNRetry would make the derived name NRetry.
   */
  public int getnRetry() {
    return nRetry;
  }

  public void setnRetry(int nRetry) {
    this.nRetry = nRetry;
  }

  public int getNextRetry() {
    return nextRetry;
  }

  public void setNextRetry(int nextRetry) {
    this.nextRetry = nextRetry;
  }

  public String getNumberDialed() {
    return numberDialed;
  }

  public void setNumberDialed(String numberDialed) {
    this.numberDialed = numberDialed;
  }

  public int getRunId() {
    return runId;
  }

  public void setRunId(int runId) {
    this.runId = runId;
  }

  public String getRunName() {
    return runName;
  }

  public void setRunName(String runName) {
    this.runName = runName;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }

  public String getStatusExt() {
    return statusExt;
  }

  public void setStatusExt(String statusExt) {
    this.statusExt = statusExt;
  }

  public String getSubEp() {
    return subEp;
  }

  public void setSubEp(String subEp) {
    this.subEp = subEp;
  }

  public int getTalk() {
    return talk;
  }

  public void setTalk(int talk) {
    this.talk = talk;
  }

  public int getTrunkId() {
    return trunkId;
  }

  public void setTrunkId(int trunkId) {
    this.trunkId = trunkId;
  }

  public String getTrunkName() {
    return trunkName;
  }

  public void setTrunkName(String trunkName) {
    this.trunkName = trunkName;
  }

  public int getWaitAfter() {
    return waitAfter;
  }

  public void setWaitAfter(int waitAfter) {
    this.waitAfter = waitAfter;
  }

  public int getWaitPre() {
    return waitPre;
  }

  public void setWaitPre(int waitPre) {
    this.waitPre = waitPre;
  }

  public String getWombatId() {
    return wombatId;
  }

  public String getBridgedChannel() {
    return bridgedChannel;
  }

  public void setBridgedChannel(String bridgedChannel) {
    this.bridgedChannel = bridgedChannel;
  }

  public Date getRunStarted() {
    return runStarted;
  }

  public void setRunStarted(Date runStarted) {
    this.runStarted = runStarted;
  }

  public void setWombatId(String wombatId) {
    this.wombatId = wombatId;
  }

}
