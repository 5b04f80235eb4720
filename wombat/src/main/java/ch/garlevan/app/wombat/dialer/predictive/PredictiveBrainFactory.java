/*
 * Turns a configured PredictiveModel value into a fresh PredictiveBrain: OFF gives the plain
 * OldDirectDialer and ADAPTIVE gives the AdaptiveDialer subclass, so each caller gets its own
 * model state.
 */
package ch.garlevan.app.wombat.dialer.predictive;

import ch.garlevan.app.wombat.ui.shared.enums.PredictiveModel;

public class PredictiveBrainFactory {



    public static PredictiveBrain build(PredictiveModel predictiveModel) {

        OldDirectDialer brain = null;

        switch(predictiveModel) {
            case OFF:
                brain = new OldDirectDialer();
                break;
            case ADAPTIVE:
                brain = new AdaptiveDialer();
                break;
        }

        // Any enum value without a case leaves brain null and fails fast here instead of handing
        // back a missing model.
        if (brain == null)
            throw new IllegalArgumentException("Cannot create predictive model for " + predictiveModel);
        else
            return brain;

    }

}
