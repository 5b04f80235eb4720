/*
 * Describes how to handle a call that ends in a given hopper state. It holds the state and
 * optional extended state it matches, a retries-pending figure, a verb with destination and text,
 * a delay in seconds and a variable mode with extra variables. appliesFor decides whether the rule
 * matches a state pair, and asDTO copies all ten fields into a DispositionRuleDto. equals and
 * hashCode compare the same ten fields, so rules behave by value in sets and maps.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.DispositionRuleDto;
import ch.garlevan.app.wombat.ui.shared.enums.DispositionVars;
import ch.garlevan.app.wombat.ui.shared.enums.DispositionVerb;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;

public class DispositionRule {

    private int dispositionId = 0;
    private HopperState onState = HopperState.UNKNOWN;
    /**
     * An empty string makes the rule match any extended state in appliesFor.
     */
    private String onExtState = "";
    private int withRetriesPending = 0;
    private DispositionVerb verb = DispositionVerb.NONE;
    private String destination = "";
    private String text= "";
    /**
     * appliesFor reads only onState and onExtState; this and the remaining fields are just carried
     * and copied.
     */
    private int deferSec = 0;
    private DispositionVars varMode = DispositionVars.ALL;
    private String addlVars = "";

    @Override
    public int hashCode() {
        // Accumulates each field with multiplier 71 in the same order equals checks them, with
        // null fields adding 0, so rules that are equal always hash alike.
        int hash = 5;
        hash = 71 * hash + this.getDispositionId();
        hash = 71 * hash + (this.getOnState() != null ? this.getOnState().hashCode() : 0);
        hash = 71 * hash + (this.getOnExtState() != null ? this.getOnExtState().hashCode() : 0);
        hash = 71 * hash + this.getWithRetriesPending();
        hash = 71 * hash + (this.getVerb() != null ? this.getVerb().hashCode() : 0);
        hash = 71 * hash + (this.getDestination() != null ? this.getDestination().hashCode() : 0);
        hash = 71 * hash + (this.getText() != null ? this.getText().hashCode() : 0);
        hash = 71 * hash + this.getDeferSec();
        hash = 71 * hash + (this.getVarMode() != null ? this.getVarMode().hashCode() : 0);
        hash = 71 * hash + (this.getAddlVars() != null ? this.getAddlVars().hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass is never equal to a plain
        // DispositionRule.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DispositionRule other = (DispositionRule) obj;
        if (this.getDispositionId() != other.getDispositionId()) {
            return false;
        }
        // Enum fields are compared by identity, which is sufficient for enum constants and also
        // treats two nulls as equal.
        if (this.getOnState() != other.getOnState()) {
            return false;
        }
        // Null-safe string comparison: both null counts as equal, exactly one null does not.
        if ((this.getOnExtState() == null) ? (other.getOnExtState() != null) : !this.onExtState.equals(other.onExtState)) {
            return false;
        }
        if (this.getWithRetriesPending() != other.getWithRetriesPending()) {
            return false;
        }
        if (this.getVerb() != other.getVerb()) {
            return false;
        }
        if ((this.getDestination() == null) ? (other.getDestination() != null) : !this.destination.equals(other.destination)) {
            return false;
        }
        if ((this.getText() == null) ? (other.getText() != null) : !this.text.equals(other.text)) {
            return false;
        }
        if (this.getDeferSec() != other.getDeferSec()) {
            return false;
        }
        if (this.getVarMode() != other.getVarMode()) {
            return false;
        }
        if ((this.getAddlVars() == null) ? (other.getAddlVars() != null) : !this.addlVars.equals(other.addlVars)) {
            return false;
        }
        return true;
    }

    public int getDispositionId() {
        return dispositionId;
    }

    public void setDispositionId(int dispositionId) {
        this.dispositionId = dispositionId;
    }

    public HopperState getOnState() {
        return onState;
    }

    public void setOnState(HopperState onState) {
        this.onState = onState;
    }

    public String getOnExtState() {
        return onExtState;
    }

    public void setOnExtState(String onExtState) {
        this.onExtState = onExtState;
    }

    public int getWithRetriesPending() {
        return withRetriesPending;
    }

    public void setWithRetriesPending(int withRetriesPending) {
        this.withRetriesPending = withRetriesPending;
    }

    public DispositionVerb getVerb() {
        return verb;
    }

    public void setVerb(DispositionVerb verb) {
        this.verb = verb;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDeferSec() {
        return deferSec;
    }

    public void setDeferSec(int deferSec) {
        this.deferSec = deferSec;
    }

    public DispositionVars getVarMode() {
        return varMode;
    }

    public void setVarMode(DispositionVars varMode) {
        this.varMode = varMode;
    }

    public String getAddlVars() {
        return addlVars;
    }

    public void setAddlVars(String addlVars) {
        this.addlVars = addlVars;
    }

    /**
     * Converts this rule in a matching DTO
     * @return
     */
    public DispositionRuleDto asDTO() {
        // Copies all ten fields one to one, so a rule and its DTO describe the same matching and
        // action.
        DispositionRuleDto drd = new DispositionRuleDto();

        drd.setDispositionId( getDispositionId() );
        drd.setOnState( getOnState() );
        drd.setOnExtState( getOnExtState() );
        drd.setWithRetriesPending( getWithRetriesPending() );
        drd.setVerb( getVerb() );
        drd.setDestination( getDestination() );
        drd.setText( getText() );
        drd.setDeferSec( getDeferSec() );
        drd.setVarMode(getVarMode() );
        drd.setAddlVars(getAddlVars() );
        return drd;
    }

    /**
     * Tells if this rule applies for the given HopperState
     * @param hs
     * @return
     */
    public boolean appliesFor(HopperState hs, String extState) {
        // hs must not be null because equals is called on it, and onExtState must not be null or
        // isEmpty throws. A match first needs the same main state. An empty onExtState then
        // matches anything; otherwise the extended state must match ignoring case, so onExtState
        // "busy" accepts "BUSY" but rejects "" and null.
        if (hs.equals( getOnState() ))  {
            if (getOnExtState().isEmpty()) return true;
            if (getOnExtState().equalsIgnoreCase( extState )) return true;
        }
        return false;
    }



}
