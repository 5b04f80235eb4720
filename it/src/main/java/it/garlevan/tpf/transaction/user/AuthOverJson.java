/*
 * Authenticates a user against a remote HTTP service and maps its JSON reply to an
 * ExternalAuthSource.Result. setup must run first: it reads the service URL, the GET/POST choice,
 * the verbose flag and a comma-separated list of users who skip the remote call, and it rejects an
 * empty URL. authOverRpc checks that list through AuthOverLDAP.isUserAlwaysDelegated, then puts
 * login, password and system id into a JsonAuthRequest. It sends that request as JSON in the
 * "query" parameter with GarlevanHttpClient and reads the answer into a JsonAuthResponse, whose
 * toResult turns the response code into an AuthType.
 */
package it.garlevan.tpf.transaction.user;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectReader;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LProperties;
import it.garlevan.tpf.transaction.db.json.GarlevanJsonSerializer;
import it.garlevan.tpf.web.GarlevanHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rest request we issue is in the form:
 *
 *  http://url/?query={
 *    "login":"userid",
 *    "password":"userpasswd",
 *    "systemId":"the system id"
 *  }
 *
 * and the response is read in the form:
 *
 *  {
 *    "response":"A|S|D|F",
 *    "login": "The user login",
 *    "realname": "The user real name",
 *    "email":"The user email",
 *    "classname":"The user class",
 *    "keys":"List of keys the user can access"
 *  }
 */
public class AuthOverJson implements ExternalAuthSource.AuthModule {
    private static final Logger logger = LoggerFactory.getLogger(AuthOverJson.class);

    public static final String PROPERTY_JSON_AUTH_URL = "auth.jsonServerUrl";
    public static final String PROPERTY_JSON_REQUEST_TYPE = "auth.jsonPost";
    public static final String PROPERTY_JSON_ALWAYS_DELEGATED = "auth.jsonIgnoreUsers";

    public static final String MODULE_NAME = "json";
    /**
     * Unknown properties are ignored, so extra fields in the reply do not break parsing; fields
     * the reply omits keep their "" defaults in JsonAuthResponse.
     */
    private final ObjectReader objReader = GarlevanJsonSerializer.getMapper().reader().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private String url = "";
    private boolean isPost = false;
    private boolean verbose = false;
    protected String jsonAlwaysDelegated = "";

    @Override
    public void setup(LProperties props) {
        url = props.getS(PROPERTY_JSON_AUTH_URL, "");
        // Only the value POST, in any letter case, selects POST; any other value selects GET.
        isPost = props.getS(PROPERTY_JSON_REQUEST_TYPE).equalsIgnoreCase("POST");
        verbose = props.getB(ExternalAuthSource.PROPERTY_EXTERNAL_AUTH_VERBOSE, false);
        jsonAlwaysDelegated = props.getS(PROPERTY_JSON_ALWAYS_DELEGATED, "");

        if(url.isEmpty()) {
            throw new IllegalArgumentException("You must specify a " + PROPERTY_JSON_AUTH_URL);
        }
    }
    @Override
    public ExternalAuthSource.Result authOverRpc(final String authId,final String passwd, final String systemId) throws Exception {
        // A listed user gets a delegate failure without the server being contacted; the comparison
        // is done in lowercase.
        if(AuthOverLDAP.isUserAlwaysDelegated(authId, jsonAlwaysDelegated)) {
            if(verbose) {
                logger.error("User '{}' is always delegated no matter what.", authId);
            }
            return ExternalAuthSource.Result.buildDelegateFailure(authId);
        }

        JsonAuthResponse jsonResp = null;

        final JsonAuthRequest jsonReq = new JsonAuthRequest();
        jsonReq.login = authId;
        jsonReq.password = passwd;
        jsonReq.systemId = systemId;

        // The serialized request carries the plain password as one of its three keys.
        final String json = GarlevanJsonSerializer.toJson(jsonReq);

        final GarlevanHttpClient client = new GarlevanHttpClient()
                .setUrl(url, isPost ? GarlevanHttpClient.Request.POST : GarlevanHttpClient.Request.GET)
                .setAccept("application/json")
                .setVerbose(verbose)
                .addParm("query", json);

        // Errors from the connection or from parsing are not caught here; they reach the caller
        // through the throws clause.
        final String answer = client.connect();

        jsonResp = objReader.forType(JsonAuthResponse.class).readValue(answer);

        return jsonResp.toResult(authId);
    }

    @Override
    public String toString() {
        return "AuthOverJson{" +
                "objReader=" + objReader +
                ", url='" + url + '\'' +
                ", isPost=" + isPost +
                ", verbose=" + verbose +
                ", jsonAlwaysDelegated='" + jsonAlwaysDelegated + '\'' +
                '}';
    }

    /**
     * Its public fields become the JSON keys login, password and systemId.
     */
    private static class JsonAuthRequest {
        public String login = "";
        public String password = "";
        public String systemId = "";

        @Override
        public String toString() {
            return "JsonAuthRequest{" +
                    "login='" + login + '\'' +
                    ", password='" + password + '\'' +
                    ", systemId='" + systemId + '\'' +
                    '}';
        }
    }

    /**
     * response must hold one of the codes A, S, D or F; for any other value, including the ""
     * default, AuthType.build throws IllegalArgumentException.
     */
    private static class JsonAuthResponse {
        public String response = "";
        public String login = "";
        public String realname = "";
        public String email = "";
        public String classname = "";
        public String keys = "";

        public ExternalAuthSource.Result toResult(final String authId) {
            // Str.first is given the reply's login first and authId second, so authId serves as
            // the fallback login.
            return ExternalAuthSource.Result.build(Str.first(login, authId), response, realname, email, classname, keys);
        }

        @Override
        public String toString() {
            return "JsonAuthResponse{" +
                    "response='" + response + '\'' +
                    ", login='" + login + '\'' +
                    ", realname='" + realname + '\'' +
                    ", email='" + email + '\'' +
                    ", classname='" + classname + '\'' +
                    ", keys='" + keys + '\'' +
                    '}';
        }
    }
}
