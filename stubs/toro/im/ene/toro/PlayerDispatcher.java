// Stand-in for Toro's im.ene.toro.PlayerDispatcher (Toro is not served here): how long, in
// milliseconds, a player waits before it starts.
package im.ene.toro;

public interface PlayerDispatcher {

    int getDelayToPlay(ToroPlayer player);
}
