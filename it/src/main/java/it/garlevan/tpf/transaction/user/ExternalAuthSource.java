/*
 * Selects and configures the external authentication module and defines the result types that the
 * modules return. factory reads auth.externalSource in lowercase and, when it is unset, falls back
 * to xmlrpc if default.authRpcServerUrl has a value. It creates the matching module and calls
 * setup on it before returning it. An empty choice returns null, while an unknown name throws
 * IllegalArgumentException. Modules report through Result, whose AuthType is parsed from a
 * one-letter code.
 */
package it.garlevan.tpf.transaction.user;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LProperties;

public class ExternalAuthSource {
    public static final String PROPERTY_EXTERNAL_AUTH = "auth.externalSource";
    public static final String PROPERTY_EXTERNAL_AUTH_VERBOSE = "auth.verboseLog";

    public static AuthModule factory(final LProperties props) {
        String moduleSource = Str.lc(props.getS(PROPERTY_EXTERNAL_AUTH, ""));
        // This is the same key as AuthOverXmlRpc.PROPERTY_XMLRPC_AUTH_URL.
        final String oldXmlRpcUrl = props.getS("default.authRpcServerUrl", ""); // xmlrpc auth system URL

        // If nothing is set, but the xmlrpc system has a URL set, use that
        if(moduleSource.isEmpty() && !oldXmlRpcUrl.isEmpty()) {
            moduleSource = AuthOverXmlRpc.MODULE_NAME;
        }

        AuthModule ris = null;
        if(moduleSource.equalsIgnoreCase(AuthOverXmlRpc.MODULE_NAME)) {
            ris = new AuthOverXmlRpc();
        } else if(moduleSource.equalsIgnoreCase(AuthOverJson.MODULE_NAME)) {
            ris = new AuthOverJson();
        } else if(moduleSource.equalsIgnoreCase(AuthOverLDAP.MODULE_NAME)) {
            ris = new AuthOverLDAP();
        } else if(!moduleSource.isEmpty()){
            // You have set something, but it's not known. Let's be strict with that.
            throw new IllegalArgumentException("Cannot build auth module of type '"+moduleSource+"'");
        }

        // setup throws IllegalArgumentException when a module's required URL is empty, so factory
        // can fail here as well; null is returned only when no module was chosen.
        if(ris != null) ris.setup(props);
        return ris;
    }

    /**
     * Immutable outcome of one authentication; login may differ from the id that was passed in,
     * for example the LDAP attribute value or the login in the JSON reply.
     */
    public static class Result {
        public final String login;
        public final AuthType type;
        public final String realName;
        public final String email;
        public final String userClass;
        public final String userKeys;

        private Result(final String login, final AuthType type, final String realName, final String email, final String userClass, final String userKeys) {
            this.login = login;
            this.type = type;
            this.realName = realName;
            this.email = email;
            this.userClass = userClass;
            this.userKeys = userKeys;
        }

        /**
         * strType must match one of the AuthType codes, in any letter case, or AuthType.build
         * throws.
         */
        public static Result build(final String login, final String strType, final String realName, final String email, final String userCalss, final String userKeys) {
            final AuthType  type = AuthType.build(strType);
            return new Result(login, type, realName, email, userCalss, userKeys);
        }

        /**
         * Used for outcomes without profile data: real name, email, class and keys are all "".
         */
        private static Result buildNoDate(final String login, final AuthType type) {
            return new Result(login, type, "", "", "", "");
        }

        public static Result buildSuccess(final String login) {
            return buildNoDate(login, AuthType.RESPONSE_SUCCESS_OK);
        }

        public static Result buildForbidden(final String login) {
            return buildNoDate(login, AuthType.RESPONSE_FORBIDDEN_KO);
        }

        public static Result buildDelegateFailure(final String login) {
            return buildNoDate(login, AuthType.RESPONSE_DELEGATE_KO);
        }

        @Override
        public String toString() {
            return "Result{" +
                    "login='" + login + '\'' +
                    ", type=" + type +
                    ", realName='" + realName + '\'' +
                    ", email='" + email + '\'' +
                    ", userClass='" + userClass + '\'' +
                    ", userKeys='" + userKeys + '\'' +
                    '}';
        }
    }

    /**
     * A and S are the OK outcomes and D and F the KO ones; the modules here produce D for listed
     * users or delegated failures and F for refusals.
     */
    public static enum AuthType {
        RESPONSE_AUTHORITATIVE_OK("A"),
        RESPONSE_SUCCESS_OK("S"),
        RESPONSE_DELEGATE_KO("D"),
        RESPONSE_FORBIDDEN_KO("F");

        public final String textualCode;

        private AuthType(final String textualCode) {
            this.textualCode = textualCode;
        }

        /**
         * Case-insensitive linear scan, for example "s" gives RESPONSE_SUCCESS_OK; null or an
         * unknown code matches nothing and throws.
         */
        static AuthType build(final String str) {
            for(AuthType at:AuthType.values()) {
                if(at.textualCode.equalsIgnoreCase(str)) {
                    return at;
                }
            }

            throw new IllegalArgumentException("Cannot build an AuthType with string '" + str + "'");
        }
    }

    /**
     * setup must be called once with the properties before authOverRpc; factory does this before
     * returning a module.
     */
    public static interface AuthModule {
        public void setup(final LProperties props);
        public Result authOverRpc(final String login, final String passwd, final String systemId) throws Exception;
    }
}
