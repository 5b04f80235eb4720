/*
 * Authenticates by calling the remote XML-RPC method QMAuth.auth with system id, login and
 * password at the URL set by setup, which rejects an empty value. The reply is read as a list
 * whose first five entries are strings: response code, real name, email, class and keys. These
 * entries go to Result.build together with authId as the login.
 */
package it.garlevan.tpf.transaction.user;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LProperties;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redstone.xmlrpc.XmlRpcClient;

public class AuthOverXmlRpc implements ExternalAuthSource.AuthModule {
    private static final Logger logger = LoggerFactory.getLogger(AuthOverXmlRpc.class);

    public static final String MODULE_NAME = "xmlrpc";
    public static final String PROPERTY_XMLRPC_AUTH_URL = "default.authRpcServerUrl";
    private String stRpcUrl = null;

    @Override
    public void setup(final LProperties props) {
        stRpcUrl = props.getS(PROPERTY_XMLRPC_AUTH_URL, "");
        if(stRpcUrl.isEmpty()) {
            throw new IllegalArgumentException("Property " + PROPERTY_XMLRPC_AUTH_URL + " cannot be empty.");
        }
    }

    @Override
    public ExternalAuthSource.Result authOverRpc(final String authId,final String passwd, final String systemId) throws Exception {
        // Runs on every call, before the client is created.
        U.initXmlEnvironment();

        String re_isauth = null;
        String re_realname = null;
        String re_email = null;
        String re_classname = null;
        String re_langue = null;
        String re_keys = null;

        final XmlRpcClient rpc = new XmlRpcClient(stRpcUrl,false);
        // The argument order is system id, login, password. A reply with fewer than five entries
        // or with non-string entries raises an exception, which propagates to the caller.
        ArrayList al = (ArrayList) rpc.invoke("QMAuth.auth", new Object[]{systemId,authId,passwd});
        re_isauth = (String) al.get(0);
        re_realname = (String) al.get(1);
        re_email = (String) al.get(2);
        re_classname = (String) al.get(3);
        re_keys = (String) al.get(4);

        // The first entry must be A, S, D or F; any other value makes Result.build throw.
        return ExternalAuthSource.Result.build(authId, re_isauth,re_realname,re_email,re_classname,re_keys);
    }

    @Override
    public String toString() {
        return "AuthOverXmlRpc{" +
                "stRpcUrl='" + stRpcUrl + '\'' +
                '}';
    }
}
