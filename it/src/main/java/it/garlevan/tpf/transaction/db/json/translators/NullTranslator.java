/*
 * Identity translator whose decode and encode both return the input unchanged, for fields that
 * need a translator but no mapping; it never touches the connection, user or decoder fields.
 */
package it.garlevan.tpf.transaction.db.json.translators;

import it.garlevan.tpf.common.exceptions.JsonRenderException;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

public class NullTranslator extends AnyJsonTranslator {

  @Override
  public String decode(String vInput) throws TechException, UserException, OptiLockException, JsonRenderException {
    return vInput;
  }

  @Override
  public String encode(String vInput) throws TechException, UserException, OptiLockException, JsonRenderException {
    return vInput;
  }
}
