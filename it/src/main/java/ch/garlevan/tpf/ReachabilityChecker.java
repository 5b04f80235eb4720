/*
 * Checks from the command line whether a fixed licensing URL can be reached. It first prints the
 * JVM's proxy-related system properties as a table sorted by name, then sends an HTTP GET to that
 * URL. It reports success only when the upper-cased reply contains an expected marker text. All
 * output goes to standard output through banner and print. Any exception from the request, and any
 * reply without the marker, ends in a failure banner instead of leaving main.
 */
package ch.garlevan.tpf;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.web.GarlevanHttpClient;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReachabilityChecker {

  private static final Logger logger = LoggerFactory.getLogger(ReachabilityChecker.class);

  /**
   * Separator line printed above and below each banner message.
   */
  final static String SEPARATORE = Str.times("=", 60);

  public static void main(String[] args) {

    banner("Attempting connection to the Acme licensing servers");

    // Stampa eventuali impostazioni di proxy

    LTitledTable ltProps = new LTitledTable();
    // Dump the settings
    Properties p = System.getProperties();
    for (String key : p.stringPropertyNames()) {
      if (Str.lc(key).contains("proxy")) {
        // The row count before insertion is the index of the next free row, so each matching key
        // becomes one new row.
        int r = ltProps.numRows();
        ltProps.putS(r, "Property", key);
        ltProps.putS(r, "Value", p.getProperty(key));
      }
    }
    // Sorting by property name makes the listing order independent of the order in which
    // Properties returns its keys.
    ltProps.sort(ltProps.getColumnByName("Property"), true);

    if (ltProps.numRows() > 0) 
      print("Proxy configuration:\n\n" + ltProps.dumpAsTable(40) + "\n");
    else {
      print("No proxy configuration settings");
    }
    //Connect 
    try {
      GarlevanHttpClient lc = new GarlevanHttpClient();
      String x = lc.setUrl("https://licensing.example/licence/tester-tpf.jsp", GarlevanHttpClient.Request.GET)
              .setVerbose(false)
              .connect();
      // Upper-casing the reply lets the marker check below match however the server cases it.
      x = Str.uc(x);
      if (x.contains("SUPERZEBRA")) {
        banner(" All went well.");
      } else {
        // Thrown only to reach the catch below, so a wrong reply and a network failure end in the
        // same kind of failure banner.
        throw new IllegalArgumentException("Wrong answer received.");
      }
    } catch (Throwable ex) {
      // Catching Throwable stops main from ending with a stack trace; the exception text is shown
      // inside the banner.
      banner("Connection failed: \n" + ex);
    }
  }

  private static void banner(String s) {
    print(SEPARATORE);
    print("  " + s);
    print(SEPARATORE);
    print("");
  }

  private static void print(String s) {
    System.out.println(s);
  }

}
