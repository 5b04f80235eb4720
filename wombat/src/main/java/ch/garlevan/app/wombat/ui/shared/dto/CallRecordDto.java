/*
 * Represents one call record: its id, owning call list, number and a list of named attributes. The
 * nested attribute class sorts inputs first, then by name ignoring case, and getAttributesAsString
 * prints the attributes in that order.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallRecordDto implements DTO, IsSerializable {

  public static class CallRecordAttributeDto implements com.google.gwt.user.client.rpc.IsSerializable, Comparable<CallRecordAttributeDto>  {

    public Boolean isInput = Boolean.valueOf("true");
    public String attrName = "";
    public String attrValue = "";

    @Override
    public String toString() {
      // Unboxes isInput, so a null flag throws here. Non-inputs get a ">" prefix: for example,
      // input a=1 prints "a:1" and non-input b=2 prints ">b:2".
      return (isInput ? attrName + ":" + attrValue
              : ">" + attrName + ":" + attrValue);
    }

    @Override
    public int compareTo(CallRecordDto.CallRecordAttributeDto o) {
      // Ignores attrValue and letter case, so two attributes can compare as 0 while equals returns
      // false. Inputs sort before non-inputs, so ">A" sorts after "b".
      if (this.isInput.equals(o.isInput)) {
        return this.attrName.compareToIgnoreCase(o.attrName);
      } else {
        return (this.isInput ? -1 : 1);
      }
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final CallRecordAttributeDto other = (CallRecordAttributeDto) obj;
      // Passes when both flags are the same reference, two nulls included. Otherwise a null flag
      // on this side fails, and if this flag is set, Boolean.equals decides.
      if (this.isInput != other.isInput && (this.isInput == null || !this.isInput.equals(other.isInput))) {
        return false;
      }
      if ((this.attrName == null) ? (other.attrName != null) : !this.attrName.equals(other.attrName)) {
        return false;
      }
      if ((this.attrValue == null) ? (other.attrValue != null) : !this.attrValue.equals(other.attrValue)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int hash = 5;
      // Hashes the same three fields that equals compares, so equal attributes get equal hashes.
      hash = 17 * hash + (this.isInput != null ? this.isInput.hashCode() : 0);
      hash = 17 * hash + (this.attrName != null ? this.attrName.hashCode() : 0);
      hash = 17 * hash + (this.attrValue != null ? this.attrValue.hashCode() : 0);
      return hash;
    }
  };
  private Integer callId = null;
  private CallListDto listId = null;
  private String number = "";
  private List<CallRecordAttributeDto> attributesList = new ArrayList<CallRecordAttributeDto>();

  public Integer getCallId() {
    return callId;
  }

  public void setCallId(Integer callId) {
    this.callId = callId;
  }

  public CallListDto getListId() {
    return listId;
  }

  public void setListId(CallListDto listId) {
    this.listId = listId;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  /**
   * Returns the stored list itself, so changes made by the caller and by addAttribute are shared.
   */
  public List<CallRecordAttributeDto> getAttributes() {
    return attributesList;
  }

  public void setAttributes(List<CallRecordAttributeDto> attributes) {
    this.attributesList = attributes;
  }

  public String getAttributesAsString() {
    // Sorts the stored list in place, so this also reorders what getAttributes returns. Each entry
    // is followed by one space, the last one included.
    Collections.sort(attributesList);
    StringBuilder sb = new StringBuilder();
    for (CallRecordAttributeDto a : attributesList) {
      sb.append(a.toString()).append(" ");
    }
    return sb.toString();
  }

  public void addAttribute(CallRecordAttributeDto attr) {
    attributesList.add(attr);
  }
}
