/*
 * Accessors for a security key, implemented by EndpointDto and TrunkDto.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

public interface KeyProtected {

  public String getSecurityKey();

  public void setSecurityKey(String securityKey);
}
