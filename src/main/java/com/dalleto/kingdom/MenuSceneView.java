/*
 * Paints the menu's preview: the village bitmap, or a flat blue when it is missing, stretched into
 * a rounded rectangle, then a darkening gradient over the lower part, a caption and a 1dp border.
 * Height follows width at a 3:2 ratio.
 */
package com.dalleto.kingdom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

// Rounded village preview with a caption, shown on the main menu.
final class MenuSceneView extends View {
    private final Paint paint = new Paint();
    private final Bitmap village;

    MenuSceneView(Context context) {
        super(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        village = BitmapFactory.decodeResource(getResources(),
            getResources().getIdentifier("menu_village", "drawable",
                                         context.getPackageName()), options);
        // Decorative only.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Width is taken as offered whatever the mode; a 396px width asks for 264px height, which
     * resolveSize may cut to an AT_MOST bound or replace with an EXACTLY size.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = resolveSize(Math.round(width * 2f / 3f), heightSpec);
        setMeasuredDimension(width, height);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float d = getResources().getDisplayMetrics().density;
        RectF frame = new RectF(0, 0, w, h);
        Path clip = new Path();
        clip.addRoundRect(frame, 12f * d, 12f * d, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);

        // The paint is reused across draws and the previous pass ends in a stroke state, so
        // shader, style and flags are reset first.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
        // A null source rectangle stretches the whole bitmap to the frame, so its aspect ratio is
        // not kept.
        if (village != null) canvas.drawBitmap(village, null, frame, paint);
        else canvas.drawColor(0xFF173A5E);

        // The gradient runs from 58% of the height to the bottom, so at a height of 264 it starts
        // near 153, behind the caption.
        paint.setShader(new LinearGradient(0, h * .58f, 0, h,
            new int[] { 0x00061528, 0xF5061528 }, null, Shader.TileMode.CLAMP));
        canvas.drawRect(frame, paint);

        paint.setShader(null);
        paint.setAntiAlias(true);
        paint.setColor(0xFFF1EEE2);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(17f * d);
        canvas.drawText("Your adventure awaits.", 16f * d, h - 18f * d, paint);

        // Restoring drops the clip so the border is not cut, and the half-stroke inset keeps the
        // 1dp line inside the view's bounds.
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(d);
        paint.setColor(0xFF496078); frame.inset(d / 2f, d / 2f);
        canvas.drawRoundRect(frame, 12f * d, 12f * d, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
