/*
 * Serves named combo lists from a static table of recipes, each backed either by an HQL query or
 * by the constants of an enum. The message cycle does little on its own: setMessage stores the
 * request, process only marks it OK, and getResponseMessages sends the same request object back.
 * The data comes from loadCombo. It looks a recipe up by name, binds this processor's Hibernate
 * session to that shared recipe under its lock, fetches the entries as a ComboSet and stamps the
 * name on the set. No user session, login or security key is required.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.enums.EpType;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RescheduleMode;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.msg.WombatCombosMsg;
import ch.garlevan.app.wombat.ui.svr.combo.ComboFromDB;
import ch.garlevan.app.wombat.ui.svr.combo.ComboFromEnum;
import ch.garlevan.app.wombat.ui.svr.combo.ComboRecipe;
import ch.garlevan.tpf.gwt.shared.containers.ComboSet;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 *  Serve i Combo del server
 */
@Deprecated
public class WombatCombosProcessor extends WombatHibernateProcessor {

    @Override
    public ProcessorNeeds getNeeds() {
        // Starts from the framework defaults and relaxes only the session and login requirements,
        // so anonymous callers are served.
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = false;
        pn.userMustBeloggedIn = false;
        return pn;
    }

    /**
     * Leaving this empty means no security key is checked for any caller.
     */
    @Override
    public void assertSecurityContext(ControllerType ctrl) throws Exception {
        // Nothing to do
    }

    /**
     * Keys are the exact, case-sensitive names passed to loadCombo; the map is static, so every
     * processor instance and thread shares the same recipe objects.
     */
    static final HashMap<String, ComboRecipe> hmRecipes = new HashMap<String, ComboRecipe>();

    static {
        // Each tail supplies the two ComboEntry constructor arguments (id, then label), the entity
        // and the sort; ComboFromDB prepends the "select new ComboEntry" part.
        hmRecipes.put("CBO_ASTSRV", ComboFromDB.build(" ( asteriskId, serverDesc ) from AstServer order by serverDesc "));
        hmRecipes.put("CBO_CAMPAIGNS", ComboFromDB.build(" ( campaignId, name ) from Campaign order by name "));
        hmRecipes.put("CBO_EPs", ComboFromDB.build(" ( epId, queueName ) from EndPoint order by queueName "));
        hmRecipes.put("CBO_TKS", ComboFromDB.build(" ( trunkId, name ) from Trunk order by name "));
        hmRecipes.put("CBO_LIS", ComboFromDB.build(" ( listId, name ) from CallList order by name "));


        // Enum recipes need no database: every constant becomes an entry keyed by its name.
        hmRecipes.put("CBO_EP_ENUM", ComboFromEnum.build(EpType.class));

        hmRecipes.put("CBO_RSCH_STATUS", ComboFromEnum.build(RescheduleMode.class));
        hmRecipes.put("CBO_RSCH_STATUS_EXt", ComboFromEnum.build(RunMode.class));

        hmRecipes.put("CBO_HOPSTATE",    ComboFromEnum.build(HopperState.class));
    }

    /**
     * Null until setMessage runs, so process and getResponseMessages depend on it being called
     * first.
     */
    WombatCombosMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public List<TpfMsg> getResponseMessages() {
        // Each call appends again, so calling this twice returns the request twice.
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (WombatCombosMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // No combo is loaded here; the reply only reports success.
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    public ComboSet loadCombo(String comboName) throws TpfGwtException {
        try {
            // A name missing from the table yields null rather than an exception.
            if (hmRecipes.containsKey(comboName)) {
                ComboRecipe cr = hmRecipes.get(comboName);
                // The recipe is a shared static, so binding this processor's session and fetching
                // are done while holding the recipe's lock.
                synchronized (cr) {
                    // The session field on the shared recipe is overwritten on every call, so
                    // binding and fetching inside one lock keep another thread from swapping
                    // sessions mid-fetch.
                    cr.hibSession = this.hibSess;
                    ComboSet cs = cr.fetchComboAsSet();
                    cs.comboName = comboName;
                    return cs;
                }
            } else {
                return null;
            }
        } catch (Throwable t) {
            // Catching Throwable wraps every failure, unchecked ones and errors included, as an
            // ERROR_DB exception carrying the message and stack text.
            throw TpfGwtException.raise(SvcStatus.ERROR_DB, t.toString(), U.stringifyException(t));
        }
    }
}
