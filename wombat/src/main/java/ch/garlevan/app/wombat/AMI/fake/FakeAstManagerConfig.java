/*
 * Draws the random timings and the busy outcome for each simulated call; the bounds are public
 * fields and can be changed at runtime.
 */
package ch.garlevan.app.wombat.AMI.fake;

import it.garlevan.tpf.U;

public class FakeAstManagerConfig {


    public double PROB_BUSY = 0.50;

    public int WAITPRE_MIN = 50;
    public int WAITPRE_MAX = 500;

    public int WAIT_MIN = 1000;
    public int WAIT_MAX = 5000;

    public int TALK_MIN = 3000;
    public int TALK_MAX = 6000;


    public boolean isBusy() {
        // With PROB_BUSY at 0.5, about half of the calls come out busy.
        return rndB(PROB_BUSY);
    }

    public int waitPre() {
        return rnd(WAITPRE_MIN, WAITPRE_MAX);
    }

    public int waitAft() {
        return rnd(WAIT_MIN, WAIT_MAX);
    }

    public int talk() {
        return rnd(TALK_MIN, TALK_MAX);
    }

    public int rnd(int min, int max) {
        return U.randomInt(min, max);
    }

    public boolean rndB(double prob) {
        // Math.random returns a value in [0, 1), so a probability of 1 always yields true.
        return Math.random() <= prob;
    }


}
