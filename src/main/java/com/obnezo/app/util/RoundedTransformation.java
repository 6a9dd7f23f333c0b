package com.obnezo.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation for chat attachments: rounds the corners of the image (they become
 * transparent) and lays the overlay colour over it, a light tint that sets even a white picture
 * apart from the chat's background. For a video it also draws a play mark in the middle.
 */
public class RoundedTransformation implements Transformation {
    private static final String TAG = "app_RoundedTransformation";

    private final int overlayColor;
    private final int radius;
    private final boolean video;

    /**
     * @param overlayColor the colour laid over the image, usually translucent
     * @param radius       the corner radius in pixels
     * @param video        true to draw a play mark
     */
    public RoundedTransformation(int overlayColor, int radius, boolean video) {
        this.overlayColor = overlayColor;
        this.radius = radius;
        this.video = video;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        RectF bounds = new RectF(0, 0, w, h);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, radius, radius, paint);

        Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlay.setColor(overlayColor);
        canvas.drawRoundRect(bounds, radius, radius, overlay);

        if (video) {
            drawPlayMark(canvas, w, h);
        }

        if (result != source) {
            source.recycle();
        }
        return result;
    }

    /**
     * A white triangle on a dark translucent circle, a third of the shorter side across.
     */
    private static void drawPlayMark(Canvas canvas, int w, int h) {
        float cx = w / 2f;
        float cy = h / 2f;
        float r = Math.min(w, h) / 6f;

        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawCircle(cx, cy, r, circle);

        Path triangle = new Path();
        triangle.moveTo(cx - r * 0.35f, cy - r * 0.5f);
        triangle.lineTo(cx + r * 0.55f, cy);
        triangle.lineTo(cx - r * 0.35f, cy + r * 0.5f);
        triangle.close();
        Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        mark.setColor(Color.WHITE);
        canvas.drawPath(triangle, mark);
    }

    @Override
    public String key() {
        return "rounded(" + Integer.toHexString(overlayColor) + "," + radius + "," + video + ")";
    }
}
