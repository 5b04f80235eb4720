/*
 * Holds one rescheduling rule for a dialled call and picks which rule, if any, applies to a call.
 * A rule matches a HopperCall by its state and status extension. shouldRetry walks a rule list and
 * returns at once on a matching rule with no attempt limit; otherwise it keeps the matching rule
 * with the smallest limit that is still above the call's retry count. retryThisCallAfter reads the
 * delay from that result, and getRetryTime scales a rule's base delay by a retry count.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RescheduleMode;

import java.util.List;

public class RescheduleRule {

    private int rescheduleRuleId = 0;
    private HopperState status = null;
    private String statusExt = "";
    private int maxAttempts = 0;
    /**
     * Base delay in seconds, 60 * 60 = 3600 by default; a maxAttempts of 0 makes the rule match
     * any attempt.
     */
    private int retryAfterS = 60 * 60;
    private RescheduleMode mode = RescheduleMode.FIXED;

    @Override
    public String toString() {
        String s = "RR#" + getRescheduleRuleId() + "=" + getStatus() + "." + getStatusExt() +
                " <=" + getMaxAttempts() + "->" + getRetryAfterS() + "s-" + getMode();
        return s;
    }


    static public RescheduleRule build(HopperState status, String statusExt, int maxAttempts, int retryAfterS, RescheduleMode mode) {
        RescheduleRule rr = new RescheduleRule();
        rr.setStatus(status);
        rr.setStatusExt(statusExt);
        rr.setMaxAttempts(maxAttempts);
        rr.setRetryAfterS(retryAfterS);
        rr.setMode(mode);
        return rr;
    }


    /**
     * FIXED returns the base delay unchanged. MULT grows it linearly, so 3600 with nRetries 2
     * gives 3600 * 3 = 10800. Any other mode gives 0.
     */
    public int getRetryTime(int nRetries) {
        switch (mode) {
            case FIXED:
                return getRetryAfterS();
            case MULT:
                return getRetryAfterS() * (nRetries + 1);
            default:
                return 0;
        }
    }


    public boolean matches(HopperCall call) {
        boolean stateMatch = call.getState() == getStatus();
        if (stateMatch) {
            String cStatusExt = call.getStatusExt();
            String myStatusExt = getStatusExt();
            // '$' matches only calls whose extension is empty; a non-empty call extension then
            // falls through to false without trying the branches below.
            if ("$".equalsIgnoreCase(myStatusExt)) {
                // specific matcher that just asks if the statusExt is empty.
                if (cStatusExt.length() == 0) {
                    return true;
                }
            } else if (myStatusExt.equalsIgnoreCase(cStatusExt)) {
                return true;
            } else if (myStatusExt.length() == 0) {
                return true;
            }
        }

        return false;

    }


    public static int retryThisCallAfter(HopperCall call, List<RescheduleRule> rules) {

        RescheduleMatch rr = shouldRetry(call, rules);

        return rr.rescheduleIn;
    }


    public static RescheduleMatch shouldRetry(HopperCall call, List<RescheduleRule> rules) {
        int retries = call.getnRetry();
        RescheduleMatch rm = RescheduleMatch.nomatch();

        // Smallest limit accepted so far; the strict < keeps the earlier rule when two rules share
        // a limit.
        int minMatched = Integer.MAX_VALUE;

        for (RescheduleRule rule : rules) {
            if (rule.matches(call)) {
                // Returning here means list order decides between a no-limit rule and any rules
                // that come after it.
                if (rule.matchesAnyAttempt())
                    return RescheduleMatch.matches(rule, call, 0);

                // Only limits above the retry count qualify. With retries 2 and matching limits 5
                // and 3, the rule with 3 is picked; with retries 3 that rule fails (3 > 3 is
                // false) and the rule with 5 is picked.
                if (rule.getMaxAttempts() > retries && rule.getMaxAttempts() < minMatched) {
                    minMatched = rule.getMaxAttempts();
                    rm = RescheduleMatch.matches(rule, call, 1);
                }
            }
        }

        return rm;
    }

    public int getRescheduleRuleId() {
        return rescheduleRuleId;
    }

    public void setRescheduleRuleId(int rescheduleRuleId) {
        this.rescheduleRuleId = rescheduleRuleId;
    }

    public HopperState getStatus() {
        return status;
    }

    public void setStatus(HopperState status) {
        this.status = status;
    }

    public String getStatusExt() {
        return statusExt;
    }

    public void setStatusExt(String statusExt) {
        this.statusExt = statusExt;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public int getRetryAfterS() {
        return retryAfterS;
    }

    public void setRetryAfterS(int retryAfterS) {
        this.retryAfterS = retryAfterS;
    }

    public RescheduleMode getMode() {
        return mode;
    }

    public void setMode(RescheduleMode mode) {
        this.mode = mode;
    }

    public boolean matchesAnyAttempt() {
        return getMaxAttempts() == 0;
    }
}
