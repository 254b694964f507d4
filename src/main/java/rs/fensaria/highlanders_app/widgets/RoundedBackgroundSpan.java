/*
 * Replaces the spanned text with a rounded box. getSize reserves the text width plus the padding
 * on both sides. draw fills that width from the line's top to its bottom, then draws the text
 * shifted right by the padding.
 */
package rs.fensaria.highlanders_app.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text on a rounded rectangle of the given colour.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int cornerRadius;
    private final float padding;

    public RoundedBackgroundSpan(int backgroundColor, int cornerRadius, float padding) {
        this.backgroundColor = backgroundColor;
        this.cornerRadius = cornerRadius;
        this.padding = padding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // For example, text measuring 40px with padding 6 takes round(40 + 12) = 52px.
        return Math.round(paint.measureText(text, start, end) + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the rest of the line, so its colour is saved and then restored
        // after the fill.
        int textColor = paint.getColor();
        RectF rect = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * padding, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding, y, paint);
    }
}
