package com.dalravik.music4shared;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A rounded rectangle of one colour with a text centred on it. Made through builder():
 * builder().beginConfig().width(86).height(86).endConfig().buildRoundRect("", color, 10).
 */
public class TextDraw extends ShapeDrawable {

    private final Paint textPaint;
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;

    private TextDraw(Builder builder, String text, int color, int radius) {
        super(new RoundRectShape(radii(radius), null, null));
        getPaint().setColor(color);
        this.text = text;
        width = builder.width;
        height = builder.height;
        fontSize = builder.fontSize;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static float[] radii(int radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text == null || text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // Without a font size the text takes half of the shorter side.
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2f);
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {

        private int width = -1;
        private int height = -1;
        private int fontSize = -1;

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDraw buildRoundRect(String text, int color, int radius) {
            return new TextDraw(this, text, color, radius);
        }
    }
}
