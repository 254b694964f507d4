// Stand-in for Toro's im.ene.toro.widget.Container (Toro is not served here): a RecyclerView that,
// whenever its rows settle, starts the first ToroPlayer row that wants to play and pauses the rest,
// and releases a row's player when the row leaves the screen. When the adapter is a CacheManager,
// a row's resume position is kept under its key and handed back on the next initialize.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import im.ene.toro.CacheManager;
import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

public class Container extends RecyclerView {

    private final Set<ToroPlayer> initialized = new HashSet<>();
    private final Map<Object, PlaybackInfo> savedInfos = new HashMap<>();
    private final Runnable dispatchPlayback = this::dispatchPlayback;

    public Container(Context context) {
        this(context, null);
    }

    public Container(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Container(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) dispatchPlayback();
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // Runs after the layout pass, when the new row has its size and place.
        removeCallbacks(dispatchPlayback);
        post(dispatchPlayback);
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer && initialized.remove(holder)) {
            ToroPlayer player = (ToroPlayer) holder;
            Object key = keyOf(player);
            if (key != null) savedInfos.put(key, player.getCurrentPlaybackInfo());
            player.release();
        }
    }

    private void dispatchPlayback() {
        boolean started = false;
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (!(holder instanceof ToroPlayer)) continue;
            ToroPlayer player = (ToroPlayer) holder;
            if (!started && player.wantsToPlay()) {
                if (initialized.add(player)) {
                    Object key = keyOf(player);
                    PlaybackInfo info = key == null ? null : savedInfos.remove(key);
                    player.initialize(this, info != null ? info : new PlaybackInfo());
                }
                if (!player.isPlaying()) player.play();
                started = true;
            } else if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    private Object keyOf(ToroPlayer player) {
        Adapter adapter = getAdapter();
        // A row already taken out of the adapter has no position (-1), so no key.
        int order = player.getPlayerOrder();
        return adapter instanceof CacheManager && order >= 0 ? ((CacheManager) adapter).getKeyForOrder(order) : null;
    }
}
