/*
 * Base class for the JSON value translators. setup stores a connection, user and LDecoder in
 * public fields, and each subclass maps strings one way in decode and back the other way in
 * encode. Subclasses that read these fields need setup called first.
 */
package it.garlevan.tpf.transaction.db.json.translators;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.JsonRenderException;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

import java.sql.Connection;

public abstract class AnyJsonTranslator {
  public Connection my_conn = null;
  public LUser my_oU = null;
  public LDecoder my_oDec = null;

  public void setup(Connection conn, LUser usr, LDecoder dec) {
    my_conn = conn;
    my_oU = usr;
    my_oDec = dec;
  }

  public abstract String decode(String vInput) throws TechException, UserException, OptiLockException, JsonRenderException;

  public abstract String encode(String vInput) throws TechException, UserException, OptiLockException, JsonRenderException;
}
