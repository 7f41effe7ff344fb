/*
 * Concrete player that keeps all BasePlayer behaviour unchanged.
 */
package player;

public class BasicPlayer extends BasePlayer {
}
