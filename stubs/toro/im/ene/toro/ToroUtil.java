// Stand-in for Toro's im.ene.toro.ToroUtil (Toro is not served here).
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public final class ToroUtil {

    private ToroUtil() {}

    /** Share of the player view's area that is on screen, from 0 to 1. */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent container) {
        View view = player.getPlayerView();
        int area = view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (area <= 0 || !view.getGlobalVisibleRect(visible)) return 0f;
        return visible.width() * visible.height() / (float) area;
    }
}
