/*
 * Empty class whose only member is a constructor that does nothing.
 */
package ch.garlevan.app.wombat.DBTEST;

public class WbtOptimizer
{
    public WbtOptimizer() {
    }
}
