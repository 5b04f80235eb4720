package ch.garlevan.tpf.dbcreator;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.presentation.html.XssFilter;

import javax.servlet.http.HttpServletRequest;

public class HttpTools {
  
  /**
   * Read the value of a variable from the servlet request
   * @param req
   * @param name
   * @return 
   */
  public static String read(HttpServletRequest req, String name) {
    // Parameters are read through XssFilter; a missing one becomes an empty string, so callers
    // never get null.
    String x = XssFilter.getParameter(req, name);
    if (x == null) {
      x = "";
    }
    return x;
  }
  
  /**
   * If the value is found, it will be placed in the hash map
   * @param req
   * @param name
   * @param hm
   * @return 
   */
  public static String read(HttpServletRequest req, String name, LContext hm) {
    String x = XssFilter.getParameter(req, name);
    if (x == null) {
      x = "";
    } else {
      // Only parameters that are present are stored, so an existing value in the context is kept
      // when the request omits it.
      hm.putS(name, x);
    }
    return x;
  }


}
