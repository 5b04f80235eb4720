/*
 * Validates a licence string. The hex input is decoded, gunzipped and split on "|" into
 * hex-encoded text and a hex signature, and the decoded text is verified against a DSA public key
 * supplied through setPublicK. On success the text is left in the public text field. Any failure,
 * including a signature mismatch, is rethrown as a LicenceException whose message joins the
 * exception as rendered by U.stringifyException with a listing of every service type and algorithm
 * offered by the installed security providers.
 */
package it.garlevan.tpf.transaction.cs;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.LicenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class CryLicMan {

    /**
     * Assigned inside validate before the signature check runs, so after a failed validate it may
     * hold text that was never verified.
     */
    public String text="";
    /**
     * X.509-encoded public key bytes. They must be set through setPublicK before validate, because
     * verification parses them as a DSA key.
     */
    private byte[] publicKey=null;

    public CryLicMan() {
    }

    public void setPublicK(byte[] pubKey) {
        this.publicKey=pubKey;
    }


    private static byte[] gunzip(byte[] obj) throws IOException {
        int buf_length;
        byte[] buf = new byte[1024];
        ByteArrayInputStream bytein = null;
        GZIPInputStream gzin=null;
        ByteArrayOutputStream byteout=null;
        bytein = new ByteArrayInputStream(obj);
        byteout = new ByteArrayOutputStream();
        gzin = new GZIPInputStream(bytein);
        // Reads in 1024-byte chunks until read reports end of stream. The output stream is closed
        // before toByteArray, which is harmless because closing a ByteArrayOutputStream has no
        // effect.
        while ((buf_length = gzin.read(buf)) > 0) {
            byteout.write(buf, 0, buf_length);
        }
        U.close(gzin);
        U.close(bytein);
        U.close(byteout);

        return byteout.toByteArray();
    }


    public void validate(String rr) throws LicenceException {
        try {
            byte[] bPayload = U.hexToBytes(rr);
            byte[] uncompressed = gunzip(bPayload);
            // Element 0 is the hex-encoded licence text and element 1 the hex signature over it.
            ArrayList v = U.split(new String(uncompressed, U.UTF8), "|");
            String b_text=(String) v.get(0);
            String b_sign=(String) v.get(1);
            this.text=new String(U.hexToBytes(b_text), U.UTF8);
            // The signature covers the decoded text, not its hex form.
            boolean ver = verifySignatureForString(this.text, b_sign);
            if (!ver) {
                throw new LicenceException("Signature mismatch");
            }

        } catch (Throwable t) {
            String ret="";
            ret=U.stringifyException(t);
            ret=ret+"\n"+getCryptoInfo();
            throw new LicenceException(ret);
        }
    }

    private boolean verifySignatureForString(String str, String signature) throws Exception {
        // The bytes verified are the text encoded in the platform default charset, so the signer
        // must have signed that same byte form.
        byte[] data=str.getBytes();
        byte[] sig=U.hexToBytes(signature);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
        // The key is parsed as DSA, and the Signature algorithm is taken from the key's algorithm
        // name "DSA", which the JCA resolves to SHA1withDSA.
        KeyFactory keyFactory = KeyFactory.getInstance("DSA");
        PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

        Signature sgr = Signature.getInstance(pubKey.getAlgorithm());
        sgr.initVerify(pubKey);
        sgr.update(data, 0, data.length);
        boolean ret=sgr.verify(sig);
        return ret;
    }

    

    /**
     * Builds one "Service Type:" line per type, each followed by its implementations indented by
     * three spaces. Both come from sets, so their order is not fixed.
     */
    private String getCryptoInfo() {
        String ret="";
        String[] types = getServiceTypes();
        for (int i = 0; i < types.length; i++) {
          String type = types[i];
          ret=ret+"Service Type: " + type+"\n";
          String[] impls =  getCryptoImpls(type);
          for (int j = 0; j < impls.length; j++) {
            String csName = impls[j];
            ret=ret+"   " + csName+"\n";
          }
        }
        return ret;
    }

    private String[] getServiceTypes() {

      Set ret = new HashSet();
      Provider[] prov = Security.getProviders();
      for (int i = 0; i < prov.length; i++) {
          for (Iterator iter = prov[i].keySet().iterator(); iter.hasNext(); ) {
            String element = (String)iter.next();
            // Provider keys look like "Cipher.AES" or "Alg.Alias.Cipher.X", and may carry "
            // attribute" after a space. The part before the space is kept, the 10-character alias
            // prefix is dropped, and the text before the next dot becomes the type.
            String type =  element.split(" ")[0];
            if (type.startsWith("Alg.Alias.")) {
              type = type.substring(10);
            }
            ret.add(type.substring(0,type.indexOf('.')));
          }
        }
        return (String[])ret.toArray(new String[ret.size()]);
      }

    private String[] getCryptoImpls(String serviceType) {
      Set result = new HashSet();
      Provider[] prov = Security.getProviders();
      for (int i = 0; i < prov.length; i++) {
          for (Iterator iter = prov[i].keySet().iterator(); iter.hasNext();) {
            String entry = (String)iter.next();
            entry = entry.split(" ")[0];

            if ((entry.startsWith(serviceType+"."))) {
              result.add(entry.substring(serviceType.length()+1));
            } else if ((entry.startsWith("Alg.Alias."+serviceType+"."))) {
              // The offset skips the 10-character "Alg.Alias." prefix plus the dot after the type.
              // For example, "Alg.Alias.Cipher.RSA" with type Cipher gives 6+11=17 and yields
              // "RSA".
              result.add(entry.substring(serviceType.length()+11));
            }
          }
        }
        return (String[])result.toArray(new String[result.size()]);
      }

}
