// Stand-in for Toro's im.ene.toro.CacheManager (Toro is not served here): maps a list position to a
// key and back, so a Container keeps a row's playback position across rebinding.
package im.ene.toro;

public interface CacheManager {

    Object getKeyForOrder(int order);

    Integer getOrderForKey(Object key);
}
