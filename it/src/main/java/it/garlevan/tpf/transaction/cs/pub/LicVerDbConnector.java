/*
 * Keeps encrypted licence records in the arch_lic table and checks them with a remote licence
 * service over HTTP POST. fetch reads every row into LicVerDb objects, and updateDb writes one row
 * by id. fetchRemoteKey and verifyRemoteKeys both send a shared parameter map built from SysProps
 * system and product info, plus the requested ids. The public conn field must hold an open
 * connection before fetch or updateDb is called.
 */
package it.garlevan.tpf.transaction.cs.pub;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.common.containers.SplitLine;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Connector that reads and stores encrypted licences in the arch_lic table
 * (columns id, ek, es) and verifies them against the remote licence service.
 */

public class LicVerDbConnector extends LicVerConnector {

  // This HAS to be a valid sql connection
  public Connection conn = null;


  @Override
  public List<LicVerDb> fetch() throws TechException {

    List<LicVerDb> out = new ArrayList<LicVerDb>();

    LTitledTable ltt = SQL.selectLtt(conn, "SELECT id, ek, es  FROM arch_lic ");
    for (int i=0; i<ltt.numRows(); i++) {

      LicVerDb lvd = new LicVerDb();
      lvd.id = ltt.getS(i, "id");
      lvd.encrLic = ltt.getS(i, "ek");
      lvd.encrStatus = ltt.getS(i, "es");

      out.add(lvd);

    }

    return out;

  }


  @Override
  public void updateDb(String id, String encr_lic, String encr_status) throws TechException {


    // Counting rows with this id decides between UPDATE and INSERT; the check and the write are
    // two separate statements.
    String sql = "SELECT count(*) FROM arch_lic WHERE id = '" + SQL.quoteString(id) +"'";

    String stmt = "";

    if (SQL.selectInt(conn, sql) > 0) {

      stmt = "UPDATE arch_lic SET  es = '" + SQL.quoteString(encr_status) + "' ";

      // With a null encr_lic, an existing row keeps its stored ek and only es changes.
      if (encr_lic != null) {
        stmt += ", ek = '" + SQL.quoteString(encr_lic) + "' ";
      }

      stmt += " WHERE id = '" + SQL.quoteString(id) + "'";

    }
    else {

      // An insert always sets all three columns.
      stmt = "INSERT INTO arch_lic ( id, ek, es ) VALUES ( '" + SQL.quoteString(id) + "', '" + SQL.quoteString(encr_lic) + "', '" + SQL.quoteString(encr_status) + "') ";

    }

    SQL.execSql(conn, stmt);

  }


  @Override
  public String fetchRemoteKey(String encrLicId) throws TechException {

    HashMap<String, String> hmcp = generateCommonRequestParms();
    hmcp.put("id", encrLicId);

    return httpPost("https://licence.vendor.example/licence/licence2/fetch/", hmcp);

  }

  @Override
  public List<VerStates> verifyRemoteKeys( Collection<String> encrLicId ) throws TechException  {

    List<VerStates> ret = new ArrayList<VerStates>();

    // An empty collection returns an empty list without contacting the service.
    if (encrLicId.size()>0) {

      StringBuilder sb = new StringBuilder();
      for (String s: encrLicId) {
        // Every id is followed by a comma, so ids a and b are sent as "a,b,".
        sb.append(s).append(",");
      }

      HashMap<String, String> hmcp = generateCommonRequestParms();
      hmcp.put("ids", sb.toString());

      // Remote post
      String stOut =  httpPost("https://licence.vendor.example/licence/licence2/verify/", hmcp) ;

      // Response is a comma-separated list of "id:errorCode" pairs
      String[] states = stOut.split(",");

      for (String state: states) {

        // A pair such as "a:3" gives id "a", with the text "3" passed to U.cint for the error
        // code.
        SplitLine sl = SplitLine.splitKeepCase(state, ":");

        VerStates vs = new VerStates();

        vs.id = sl.key;
        vs.errorCode = U.cint( sl.val );

        ret.add(vs);
      }

    }

    return ret;
  }


  private String httpPost(String baseUri, HashMap<String, String> add_params) throws TechException {
    return U.httpPost(baseUri, add_params);
  }


  private HashMap<String, String> generateCommonRequestParms()
  {

    HashMap<String,String> ret = new HashMap<String, String>();

    it.garlevan.tpf.transaction.cs.pub.SysProps.SystemInfo  si = SysProps.getInstance().getSystemInfo();
    SysProps.ProductInfo pi = SysProps.getInstance().getProductInfo();

    // Each request carries these four keys; prod joins the product name and version with a single
    // space.
    ret.put("plex", si.plexId);
    ret.put("sysm", si.macAddress);
    ret.put("sysi", si.ipAddress);
    ret.put("prod", pi.productName + " " + pi.productVersion);

    return ret;

  }


}
