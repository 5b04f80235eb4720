/*
 * Declares LiveCall, an empty class with no fields or methods.
 */
package ch.garlevan.app.wombat.web.agents.containers;

public class LiveCall {
}
