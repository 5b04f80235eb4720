/*
 * Authenticates a user by binding to an LDAP server as a DN built from a template, using the
 * user's password. A search can then read an attribute to use as the final login. setup reads the
 * URL, bind, base and filter templates, the login attribute name, the verbose and
 * delegate-on-failure flags and a list of always-delegated users, and it rejects an empty URL.
 * authOverRpc substitutes login, password and systemid into the templates, escaping values one way
 * for DNs and another way for search filters, before opening the directory context. Every failure
 * path goes through buildForError. isUserAlwaysDelegated is public and static and is also used by
 * AuthOverJson.
 */
package it.garlevan.tpf.transaction.user;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthOverLDAP implements ExternalAuthSource.AuthModule {
    public static final String PROPERTY_LDAP_AUTH_URL = "auth.ldapServerUrl";
    public static final String PROPERTY_LDAP_AUTH_BND = "auth.ldapBind";
    public static final String PROPERTY_LDAP_LOGIN_BND = "auth.ldapLoginAttr";

    public static final String PROPERTY_LDAP_BASE_SEARCH = "auth.ldapBase";
    public static final String PROPERTY_LDAP_QUERY = "auth.ldapQuery";

    public static final String PROPERTY_LDAP_AUTH_FAIL_DELEGATE = "auth.ldapFailureDelegates";

    public static final String PROPERTY_LDAP_ALWAYS_DELEGATED = "auth.ldapIgnoreUsers";

    public static final String MODULE_NAME = "ldap";

    private static final Logger logger = LoggerFactory.getLogger(AuthOverLDAP.class);

    protected String ldapUrl = "";
    protected String ldapBind = "";
    protected String ldapBase = "";
    protected String ldapQuery = "";
    protected String ldapLogin = "";
    protected String ldapAlwaysDelegated = "";
    protected boolean verbose = false;
    protected boolean delegateOnFailure = false;

    @Override
    public void setup(final LProperties props) {
        ldapUrl = props.getS(PROPERTY_LDAP_AUTH_URL, "");
        ldapBind = props.getS(PROPERTY_LDAP_AUTH_BND, "");
        ldapLogin = props.getS(PROPERTY_LDAP_LOGIN_BND, "");
        // When no search base is configured, the bind template is used as the base.
        ldapBase = props.getS(PROPERTY_LDAP_BASE_SEARCH, ldapBind);
        ldapQuery = props.getS(PROPERTY_LDAP_QUERY, "");
        verbose = props.getB(ExternalAuthSource.PROPERTY_EXTERNAL_AUTH_VERBOSE, false);
        delegateOnFailure = props.getB(PROPERTY_LDAP_AUTH_FAIL_DELEGATE, false);
        ldapAlwaysDelegated = props.getS(PROPERTY_LDAP_ALWAYS_DELEGATED, "");

        if (ldapUrl.isEmpty()) {
            throw new IllegalArgumentException("LDAP queries need a LDAP URL set: " + PROPERTY_LDAP_AUTH_URL);
        }

        if (ldapUrl.isEmpty()) {
            throw new IllegalArgumentException("LDAP queries need a LDAP Bind query set: " + PROPERTY_LDAP_AUTH_BND);
        }

        // The other values can be empty
    }

    @Override
    public ExternalAuthSource.Result authOverRpc(final String authId,final String passwd, final String systemId) throws Exception {
        if(isUserAlwaysDelegated(authId, ldapAlwaysDelegated)) {
            if(verbose) {
                logger.error("User '{}' is always delegated no matter what.", authId);
            }
            return ExternalAuthSource.Result.buildDelegateFailure(authId);
        }

        // A simple bind with an empty password can be accepted by LDAP servers as an
        // unauthenticated bind, so without this check it would count as a success.
        if(passwd == null || passwd.isEmpty()) {
            logger.error("LDAP auth refused for '{}': empty password", authId);
            return buildForError(authId);
        }

        // Perform substitutions on ldap url, ldap login query and search
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put("password", passwd);
        vars.put("login", authId);
        vars.put("systemid", systemId);
        // DN templates get Rdn-escaped values and the filter template gets filter-escaped values,
        // so a login containing characters such as ',' or '*' cannot change the structure of
        // either; null values stay null.
        final HashMap<String, String> dnVars = new HashMap<String, String>();
        final HashMap<String, String> filterVars = new HashMap<String, String>();
        for (Map.Entry<String, String> e : vars.entrySet()) {
            final String v = e.getValue();
            dnVars.put(e.getKey(), v == null ? null : Rdn.escapeValue(v));
            filterVars.put(e.getKey(), v == null ? null : escapeLdapFilter(v));
        }
        final String k_ldapBind = Str.replaceVars(ldapBind, dnVars, true);
        // The URL template is filled with the raw, unescaped values.
        final String k_ldapUrl = Str.replaceVars(ldapUrl, vars, true);
        final String k_ldapBase = Str.replaceVars(ldapBase, dnVars, true);
        // If the filter comes out empty, it falls back to (cn=*), which matches any entry with a
        // cn.
        final String k_ldapQuery = Str.first(Str.replaceVars(ldapQuery, filterVars, true), "(cn=*)");

        if(verbose) logger.error("LDAP: Binding '{}' on '{}'", k_ldapBind, k_ldapUrl);

        final Hashtable<String, Object> env = new Hashtable<String, Object>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, k_ldapUrl);
        // Simple authentication sends the principal and password as given, so a wrong password
        // shows up as an AuthenticationException when the context is created.
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, k_ldapBind);
        env.put(Context.SECURITY_CREDENTIALS, passwd);

        String theLogin = authId;
        DirContext ctx = null;
        try {
            // Creating the context performs the bind; reaching the next line means the credentials
            // were accepted.
            ctx = new InitialDirContext(env);
            // Without a configured login attribute no search runs and authId becomes the login.
            if(!ldapLogin.isEmpty()) {
                int matchCount = 0;
                // The search runs with the user's own bound context, so it sees only what that
                // user may read.
                NamingEnumeration resp = ctx.search(k_ldapBase, k_ldapQuery, getSimpleSearchControls());
                while (resp.hasMore()) {
                    final SearchResult res = (SearchResult) resp.next();
                    Attributes attribs = res.getAttributes();

                    // Each match overwrites theLogin, so with several matches the last entry's
                    // value is used; a missing attribute yields "".
                    theLogin = queryLdapAttribute(attribs, ldapLogin, "");
                    matchCount++;
                }
                resp.close();

                if(matchCount == 0) {
                    logger.error("No matches for query '{}' on '{}'", k_ldapQuery, k_ldapBase);
                    return buildForError(authId);
                } else if(matchCount > 1) {
                    logger.error("Too many matches for query '{}' on '{}': {} matches", k_ldapQuery, k_ldapBase, matchCount);
                    // Won't abort on too many matches: the last one is used.
                }
            }
        } catch (AuthenticationException authEx) {
            // This catch must precede the NamingException catch because AuthenticationException is
            // a subclass of it.
            logger.error("LDAP auth failed for '{}'", authId, authEx);
            return buildForError(authId);
        } catch (NamingException ne) {
            logger.error("LDAP attribute reading failed for '{}': base '{}' query '{}'", authId, k_ldapBase, k_ldapQuery, ne);
            return buildForError(authId);
        } finally {
            if (ctx != null) {
                // Closing in finally also covers the early returns inside the try block.
                ctx.close();
            }
        }

        // The login is empty when the attribute is missing or its value is empty; that is refused
        // like any other failure.
        if(theLogin.isEmpty()) {
            logger.error("LDAP login appears to be empty - aborting ");
            return buildForError(authId);
        }

        return ExternalAuthSource.Result.buildSuccess(theLogin);
    }

    /**
     * Escapes the filter metacharacters as backslash plus two hex digits, for example a*b(c)
     * becomes a\2ab\28c\29; all other characters pass through unchanged.
     */
    private static String escapeLdapFilter(final String value) {
        final StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private SearchControls getSimpleSearchControls() {
        SearchControls searchControls = new SearchControls();
        // The search covers the whole subtree under the base and is limited to 30000 ms.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setTimeLimit(30000);

        return searchControls;
    }

    /**
     * Maps every failure to RESPONSE_DELEGATE_KO when auth.ldapFailureDelegates is true, otherwise
     * to RESPONSE_FORBIDDEN_KO.
     */
    private ExternalAuthSource.Result buildForError(final String authId) {
        if(delegateOnFailure) {
            return ExternalAuthSource.Result.buildDelegateFailure(authId);
        } else {
            return ExternalAuthSource.Result.buildForbidden(authId);
        }
    }

    /**
     * Returns the first value of the attribute as a string, or defValue when the attribute is
     * absent or reading it throws anything.
     */
    private String queryLdapAttribute(final Attributes attribs,final String attrName,final String defValue) {
        String ris = defValue;
        try {
            final Attribute certAttr = attribs.get(attrName);
            if(certAttr == null) {
                logger.error("LDAP attribute '{}' not found on selected entry, using default '{}'", attrName, defValue);
            } else {
                ris = ""+certAttr.get();
                if(verbose) logger.error("LDAP: Attribute '{}' is set to '{}'", attrName, ris);
            }
        } catch (Throwable t) {
            // Defaulting
            logger.error("Cannot read attribute '{}' - returning default '{}': {}", attrName, defValue, t);
            ris = defValue;
        }

        return ris;
    }

    @Override
    public String toString() {
        return "AuthOverLDAP{" +
                "ldapUrl='" + ldapUrl + '\'' +
                ", ldapBind='" + ldapBind + '\'' +
                ", ldapBase='" + ldapBase + '\'' +
                ", ldapQuery='" + ldapQuery + '\'' +
                ", ldapLogin='" + ldapLogin + '\'' +
                ", ldapAlwaysDelegated='" + ldapAlwaysDelegated + '\'' +
                ", verbose=" + verbose +
                ", delegateOnFailure=" + delegateOnFailure +
                '}';
    }

    /**
     * Lowercases both the comma-separated list and the id before the lookup, for example list
     * "Admin,root" with id "ROOT" gives true; an empty list always gives false.
     */
    public static boolean isUserAlwaysDelegated(final String authId, final String alwaysDelegated) {
        if(alwaysDelegated.isEmpty()) {
            return false;
        } else {
            final HashSet<String> hs = new HashSet<String>(Str.split(Str.lc(alwaysDelegated), ","));
            return hs.contains(Str.lc(authId));
        }
    }
}
