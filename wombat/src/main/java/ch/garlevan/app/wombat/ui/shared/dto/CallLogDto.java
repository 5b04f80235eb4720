/*
 * Carries one logged call attempt as a plain holder of fields with matching getters and setters.
 * Related data is held as whole DTOs: listId is a CallListDto, callId is a CallRecordDto, and
 * trunk and campaign are objects too. It does not extend BaseSysColsDTO and does not pass values
 * through bon, so every getter returns the stored field as it is.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class CallLogDto implements DTO, IsSerializable {

  /**
   * The Integer, Date and DTO fields start as null and stay null until set. Callers that unbox the
   * Integer getters into int must check for null first, or they get a NullPointerException.
   */
  private Integer logId = null;
  /**
   * Despite its name, this field holds the whole list object, not its numeric id. callId below
   * does the same for the call record.
   */
  private CallListDto listId = null;
  private CallRecordDto callId = null;
  private Date attempted = null;
  private Integer waitPre = null;
  private Integer waitAfter = null;
  private Integer talk = null;
  /**
   * Defaults to UNKNOWN rather than null, so the status can be read before any setter runs.
   */
  private HopperState statusCode = HopperState.UNKNOWN;
  private TrunkDto trunk = null;
  /**
   * The String fields start as empty strings, but the setters store whatever they are given, null
   * included.
   */
  private String astChannel = "";
  private String astUnique = "";
  private CampaignDto campaign = null;
  private Integer nRetry = null;
  private String statusExt = "";
  private Integer nextRetry = null;
  private String runName = "";
  /**
   * Like attempted, this field's setter stores the given Date reference itself, so changing that
   * Date later also changes what this DTO returns.
   */
  private Date runStarted = null;
  private String subEp = "";
  private String bridgedChannel = "";

  public Integer getLogId() {
    return logId;
  }

  public void setLogId(Integer logId) {
    this.logId = logId;
  }

  public CallListDto getListId() {
    return listId;
  }

  public void setListId(CallListDto listId) {
    this.listId = listId;
  }

  public CallRecordDto getCallId() {
    return callId;
  }

  public void setCallId(CallRecordDto callId) {
    this.callId = callId;
  }

  public Date getAttempted() {
    return attempted;
  }

  public void setAttempted(Date attempted) {
    this.attempted = attempted;
  }

  public Integer getWaitPre() {
    return waitPre;
  }

  public void setWaitPre(Integer waitPre) {
    this.waitPre = waitPre;
  }

  public Integer getWaitAfter() {
    return waitAfter;
  }

  public void setWaitAfter(Integer waitAfter) {
    this.waitAfter = waitAfter;
  }

  public Integer getTalk() {
    return talk;
  }

  public void setTalk(Integer talk) {
    this.talk = talk;
  }

  public HopperState getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(HopperState statusCode) {
    this.statusCode = statusCode;
  }

  public TrunkDto getTrunk() {
    return trunk;
  }

  public void setTrunk(TrunkDto trunk) {
    this.trunk = trunk;
  }

  public String getAstChannel() {
    return astChannel;
  }

  public void setAstChannel(String astChannel) {
    this.astChannel = astChannel;
  }

  public String getAstUnique() {
    return astUnique;
  }

  public void setAstUnique(String astUnique) {
    this.astUnique = astUnique;
  }

  public CampaignDto getCampaign() {
    return campaign;
  }

  public void setCampaign(CampaignDto campaign) {
    this.campaign = campaign;
  }

  public Integer getnRetry() {
    return nRetry;
  }

  public void setnRetry(Integer nRetry) {
    this.nRetry = nRetry;
  }

  public String getStatusExt() {
    return statusExt;
  }

  public void setStatusExt(String statusExt) {
    this.statusExt = statusExt;
  }

  public Integer getNextRetry() {
    return nextRetry;
  }

  public void setNextRetry(Integer nextRetry) {
    this.nextRetry = nextRetry;
  }

  public String getRunName() {
    return runName;
  }

  public void setRunName(String runName) {
    this.runName = runName;
  }

  public Date getRunStarted() {
    return runStarted;
  }

  public void setRunStarted(Date runStarted) {
    this.runStarted = runStarted;
  }

  public String getSubEp() {
    return subEp;
  }

  public void setSubEp(String subEp) {
    this.subEp = subEp;
  }

  public String getBridgedChannel() {
    return bridgedChannel;
  }

  public void setBridgedChannel(String bridgedChannel) {
    this.bridgedChannel = bridgedChannel;
  }
  
  
}
