package ch.garlevan.tpf.gwt.shared;

/**
 *  Class that holds version information in a shared location.
 */

public class BUILD{

  /** Current library version and minor */
  public static final String VERSION = "0.12.7";

  /** Build number and build timestamp */
  public static final String BUILD_N = "32 - 2018.08.22-15:21";

  /** Development flag */
  public static final boolean DEVELOPEMENT = false;

}
