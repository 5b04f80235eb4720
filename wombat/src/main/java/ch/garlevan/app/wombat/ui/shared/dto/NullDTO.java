/*
 * Has no fields; an instance is a DTO and IsSerializable carrying no data.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class NullDTO implements DTO, IsSerializable {

  public NullDTO() {
  }
}
