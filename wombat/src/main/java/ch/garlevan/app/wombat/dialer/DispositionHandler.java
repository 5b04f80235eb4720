/*
 * Takes the disposition rules, one finished hopper call and its campaign, and turns every rule
 * matching the call's state and extended status into an action: an HTTP request, an email, a list
 * or blacklist addition, or a reschedule. build stores the three inputs and process reads them, so
 * process relies on build having set a non-null rule list and call. For each matching rule, two
 * maps are built. One holds call variables for the HTTP and email actions, and the other holds
 * attributes for the list and reschedule actions. stringToAttributeMap is the public parser for a
 * rule's extra variables.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;
import ch.garlevan.app.wombat.dialer.containers.DispositionRule;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.dspActs.AddListDisposition;
import ch.garlevan.app.wombat.dialer.containers.dspActs.DispositionAction;
import ch.garlevan.app.wombat.dialer.containers.dspActs.HttpDisposition;
import ch.garlevan.app.wombat.dialer.containers.dspActs.RescheduleDisposition;
import ch.garlevan.app.wombat.dialer.containers.dspActs.SmtpDisposition;
import ch.garlevan.app.wombat.ui.shared.enums.DispositionVars;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.TextCallAttrs;
import ch.garlevan.app.wombat.ui.svr.importer.FreeAttributeImporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle a call and apply all the branches
 */
public class DispositionHandler {

    private List<DispositionRule> rules = Collections.EMPTY_LIST;
    private HopperCall call = null;
    private HopperCampaign camp = null;

    /**
     * References are stored as given, not copied, so later changes to the rule list are seen by
     * process.
     */
    public static DispositionHandler build(List<DispositionRule> rules, HopperCall call, HopperCampaign camp) {
        DispositionHandler handler = new DispositionHandler();
        handler.rules = rules;
        handler.call = call;
        handler.camp = camp;
        return handler;
    }

    /**
     * Every matching rule produces an action, in rule order; rules do not stop at the first match.
     */
    public List<DispositionAction> process() {
        // State and extended status are read once and tested against every rule with appliesFor.
        HopperState state = call.getState();
        String ext1 = call.getStatusExt();
        List<DispositionAction> toExe = new ArrayList<>();
        for (DispositionRule rule : rules) {
            if (rule.appliesFor(state, ext1)) {
                // Rebuilt per matching rule so each action gets its own map.
                Map<String, String> calleVars = generateCallVariables(call, camp);
                Map<String, String> varsToSurvive = moveAttributes(call, rule.getAddlVars(), rule.getVarMode());
                // The called number is the same for every rule and feeds only the list and
                // reschedule actions.
                String num = call.getCr().getNumber();
                // Each case adds exactly one action, so a verb outside these six cases adds
                // nothing for that rule.
                switch(rule.getVerb()) {
                    case HTTP_GET: toExe.add(
                        HttpDisposition.build(false, rule.getDestination(), "", calleVars)
                    ); break;

                    // The leading flag is true only for POST, and only POST passes the rule text;
                    // GET passes an empty string instead.
                    case HTTP_POST: toExe.add(
                        HttpDisposition.build(true, rule.getDestination(), rule.getText(), calleVars)
                    ); break;

                    case SEND_EMAIL: toExe.add(
                        SmtpDisposition.build(rule.getDestination(), rule.getText(), calleVars)
                    ); break;

                    // ADD_LIST always uses a zero delay, while ADD_BLACKLIST uses the rule's
                    // deferral seconds.
                    case ADD_LIST: toExe.add(
                        AddListDisposition.build(rule.getDestination(), num, 0, varsToSurvive)
                    ); break;

                    case ADD_BLACKLIST: toExe.add(
                        AddListDisposition.build(rule.getDestination(), num, rule.getDeferSec(), varsToSurvive)
                    ); break;

                    // Unlike AddListDisposition, the deferral comes before the number here.
                    case RESCHEDULE: toExe.add(
                        RescheduleDisposition.build(rule.getDestination(), rule.getDeferSec(), num, varsToSurvive)
                    ); break;

                }
            }
        }
        return toExe;
    }

    private Map<String,String> generateCallVariables(HopperCall call, HopperCampaign camp) {
        Map<String,String> map = new HashMap<>();
        // System vars
        map.put(TextCallAttrs.NUM.toString(), call.getCr().getNumber());
        // The retry count becomes a decimal string, for example 2 becomes "2".
        map.put(TextCallAttrs.N_RETRY.toString(), Integer.toString(call.getnRetry()));
        // A record without a list gets an empty LIST value instead of failing on the missing list.
        map.put(TextCallAttrs.LIST.toString(), call.getCr().getListId() != null ? call.getCr().getListId().getName() : "" );
        map.put(TextCallAttrs.STATE.toString(), call.getState().toString());
        map.put(TextCallAttrs.EXTSTATE.toString(), call.getStatusExt());

        // Without a campaign the CAMPAIGN and RUNNAME keys are simply absent from the map.
        if (camp!= null) {
            map.put(TextCallAttrs.CAMPAIGN.toString(), camp.getCampaign().getName());
            map.put(TextCallAttrs.RUNNAME.toString(), camp.getHopName());
        }

        for (CallRecordAttribute attrs : call.getCr().getAttributes()) {
            // Call attributes are keyed with the ATTR prefix so they cannot clash with the system
            // variable names above.
            map.put(TextCallAttrs.ATTR + attrs.getAttrName(), attrs.getAttrValue());
        }

        return map;
    }

    /**
     * Attributes chosen by mode are copied first, then the rule's extra variables overwrite any
     * with the same name.
     */
    private Map<String,String> moveAttributes(HopperCall call, String addlVars, DispositionVars mode) {
        Map<String,String> toMap = new HashMap<>();
        for (CallRecordAttribute attrs : call.getCr().getAttributes()) {
            // The mode decides per attribute whether it is kept; the keys here are the bare
            // attribute names, with no ATTR prefix.
            if (attrs.shouldBeAdded(mode)) {
                toMap.put(attrs.getAttrName(), attrs.getAttrValue());
            }
        }
        // For example, if the mode keeps code=A and the extra variables give code=B, the map ends
        // with code=B.
        toMap.putAll( stringToAttributeMap(addlVars) );
        return toMap;
    }

    /**
     * A blank NUM is removed so it cannot override the called number with an empty value.
     */
    public static Map<String,String> stringToAttributeMap(String addlVars) {
        Map<String,String> result = FreeAttributeImporter.splitColonTokens(addlVars);
        // Only the exact key NUM is checked: a value of "  " trims to empty and is removed, while
        // "123" stays.
        if (result.containsKey("NUM")) {
            if (result.get("NUM").trim().isEmpty()) {
                result.remove("NUM");
            }
        }
        return result;
    }
}
