package redstone.xmlrpc;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the Redstone XML-RPC client, which no registry serves: the two members that
 * AuthOverXmlRpc calls, handing the call on to Apache XML-RPC. XML-RPC arrays come back as
 * ArrayList, as Redstone returns them.
 */
public class XmlRpcClient {

    private final org.apache.xmlrpc.client.XmlRpcClient client = new org.apache.xmlrpc.client.XmlRpcClient();

    public XmlRpcClient(String url, boolean streamMessages) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        client.setConfig(config);
    }

    public Object invoke(String method, Object[] args) throws Exception {
        Object result = client.execute(method, args);
        if (result instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) result));
        }
        return result;
    }
}
