/*
 * Paints the parsed window tree onto an Android Canvas. drawWindows handles each window: it draws
 * the border or shadow, the background and any bevel, then translates to the window origin and
 * calls drawRow for each row. drawRow measures every span first to find the room left for
 * justification. It then draws backgrounds, text and edge effects, and drawTextSpan handles the
 * fill and drop shadows. One fillPaint and one textPaint are shared by every step, so each step
 * resets the paint attributes it depends on before drawing. Typefaces are static and picked by
 * font style and italics.
 */
package com.valvovik.sye.syeClient.closedCaptions.cea708;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.valvovik.sye.syeClient.closedCaptions.CaptionCell;
import com.valvovik.sye.syeClient.closedCaptions.CaptionPainter;
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle;
import com.valvovik.sye.syeClient.generated.enums.cEA708.FontStyle;
import com.valvovik.sye.syeClient.generated.enums.cEA708.Justification;
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cea708Painter implements CaptionPainter {
    private final String tag = "SyeClosedCaption708Painter";

    //FontStyle
    public static Typeface monospaceTypeface = Typeface.create("monospace", Typeface.NORMAL);
    public static Typeface serifMonospaceTypeface = Typeface.create("serif-monospace", Typeface.NORMAL);
    public static Typeface serifTypeface = Typeface.create("serif", Typeface.NORMAL);
    public static Typeface monospaceAltTypeface = Typeface.create("monospace", Typeface.NORMAL);
    public static Typeface sansSerifTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static Typeface casualTypeface = Typeface.create("casual", Typeface.NORMAL);
    public static Typeface cursiveTypeface = Typeface.create("cursive", Typeface.NORMAL);
    public static Typeface smallCapsTypeface = Typeface.create("sans-serif-smallcaps", Typeface.NORMAL);
    public static Typeface defaultTypeface = Typeface.DEFAULT;

    /**
     * Italic counterparts of the typefaces above, chosen by getTypeface when a span's italics flag
     * is set. These statics are created once and shared by every painter instance.
     */
    public static Typeface italicMonospaceTypeface = Typeface.create("monospace", Typeface.ITALIC);
    public static Typeface italicSerifMonospaceTypeface = Typeface.create("serif-monospace", Typeface.ITALIC);
    public static Typeface italicSerifTypeface = Typeface.create("serif", Typeface.ITALIC);
    public static Typeface italicMonospaceAltTypeface = Typeface.create("monospace", Typeface.ITALIC);
    public static Typeface italicSansSerifTypeface = Typeface.create("sans-serif", Typeface.ITALIC);
    public static Typeface italicCasualTypeface = Typeface.create("casual", Typeface.ITALIC);
    public static Typeface italicCursiveTypeface = Typeface.create("cursive", Typeface.ITALIC);
    public static Typeface italicSmallCapsTypeface = Typeface.create("sans-serif-smallcaps", Typeface.ITALIC);
    public static Typeface italicDefaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);

    /**
     * Shared mutable paints: style, color, shadow and mask set by one step stay in place until
     * another step overrides them, so the order of setter calls matters.
     */
    private Paint fillPaint;
    private TextPaint textPaint;

    private final ThreadLocal<Rect> rectHolder = new ThreadLocal<Rect>() {
        protected Rect initialValue() {
            return new Rect();
        }
    };

    public Cea708Painter(final View hostView) {
        // Software rendering is requested for the host view, so that shadow layers set on
        // fillPaint for plain rectangles are drawn on platform versions whose hardware pipeline
        // does not render them.
        hostView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
    }

    /**
     * Maps a CEA-708 font style to a preloaded typeface. Default and any unmatched value give
     * monospace, and CustomFont gives the platform default face.
     */
    private static Typeface getTypeface(FontStyle fontStyle, boolean italics) {
        Typeface typeface;

        switch(fontStyle){
            case Default:
                typeface = italics ? italicMonospaceTypeface : monospaceTypeface;
                break;
            case MonospacedSerifs:
                typeface = italics ? italicSerifMonospaceTypeface : serifMonospaceTypeface;
                break;
            case ProportionalSerifs:
                typeface = italics ? italicSerifTypeface : serifTypeface;
                break;
            case Monospaced:
                typeface = italics ? italicMonospaceAltTypeface : monospaceAltTypeface;
                break;
            case Proportional:
                typeface = italics ? italicSansSerifTypeface : sansSerifTypeface;
                break;
            case Casual:
                typeface = italics ? italicCasualTypeface : casualTypeface;
                break;
            case Cursive:
                typeface = italics ? italicCursiveTypeface : cursiveTypeface;
                break;
            case SmallCaps:
                typeface = italics ? italicSmallCapsTypeface : smallCapsTypeface;
                break;
            case CustomFont:
                typeface = italics ? italicDefaultTypeface : defaultTypeface;
                break;
            default:
                typeface = italics ? italicMonospaceTypeface : monospaceTypeface;
        }
        return typeface;
    }

    /**
     * Draws one row in window-local coordinates, because drawWindows has already translated the
     * canvas to the window's area origin.
     */
    private void drawRow(Cea708Captions.CEA708Data.Row row, Canvas canvas, Cea708Captions.CEA708Data.Window window, int rowNumber) {
        int save = canvas.save();
        // The row top is the row index times the row pitch. For example, characterHeight 20 and
        // rowNumber 2 give a top at y=40.
        int yOffset = (window.characterHeight) * rowNumber;

        // Caches each span's measured width between the two passes. The key is the span object, so
        // equal-looking spans still get separate entries.
        Map<Cea708Captions.CEA708Data.TextSpan, Integer> map = new HashMap();
        // Clears stroke, mask, shader and shadow left over from a previous row or from
        // drawTextSpan, so that the measurements below use plain fill settings.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setMaskFilter(null);
        textPaint.setShader(null);
        textPaint.clearShadowLayer();

        // First pass: sums the row width so that justification knows how much space is left.
        float totalWidth = 0;
        for (Cea708Captions.CEA708Data.TextSpan subString : row.cells) {
            textPaint.setTypeface(getTypeface(subString.fontStyle, subString.italics));
            textPaint.setColor(subString.textColor);
            final int width = (int) textPaint.measureText(subString.text);
            map.put(subString, width);
            // An empty span counts as (end - position) columns of characterWidth. For example, pos
            // 2, end 5 and characterWidth 10 add 30.
            if (TextUtils.isEmpty(subString.text)) {
                totalWidth += (subString.end - subString.position) * window.characterWidth;
            } else {
                totalWidth += width;
            }
        }
        // Room left for justification. For example, an area width of 300 and a total of 180 give
        // 120, which is added whole for Right and as 60 for Center.
        int widthLeft = window.area.width - (int) totalWidth;

        int xOffset = 0;
        for (Cea708Captions.CEA708Data.TextSpan subString : row.cells) {
            textPaint.setTypeface(getTypeface(subString.fontStyle, subString.italics));
            // FontMetrics.top is negative, so negating it moves the baseline down from the row top
            // by the font's ascent.
            final int baseLine = yOffset + (int) (textPaint.getFontMetrics().top * -1);
            final int width = map.get(subString);

            // Blank spans only move the pen and draw nothing, not even a background.
            if (TextUtils.isEmpty(subString.text)) {
                xOffset += (subString.end - subString.position) * window.characterWidth;
                continue;
            }
            // Saves the unjustified next position before the justification shift, so that the
            // shift is applied fresh for each span instead of building up.
            int preOffset = xOffset + width;
            if (window.justification == Justification.Right) {
                xOffset = xOffset + widthLeft;
            } else if (window.justification == Justification.Center) {
                xOffset = xOffset + (widthLeft / 2);
            }

            // The 3-pixel nudge matches the 3-pixel outward expansion of the window rectangle in
            // drawWindows for bevelled borders. It is mirrored to the left for right-justified
            // windows.
            int offset = 3;
            if (window.borderStyle == EdgeStyle.Depressed || window.borderStyle == EdgeStyle.Raised) {
                if (window.justification == Justification.Right) {
                    offset = -offset;
                }

                xOffset += offset;
                // This vertical nudge is undone at the end of the loop, where yOffset is
                // recomputed from the row number.
                yOffset += 3;
            }

            // The span background covers the measured text width and one full row height.
            if (subString.bgOpacity != Opacity.Transparent) {
                fillPaint.setColor(subString.bgColor);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(xOffset, yOffset, xOffset + width, window.characterHeight + yOffset, fillPaint);
            }

            textPaint.setUnderlineText(subString.underline);

            // Uniform, Raised and Depressed draw the filled text and then a 1-pixel stroke in the
            // edge color over it. Drop shadows come from drawTextSpan's shadow layer. Any other
            // edge style draws no text.
            if (subString.textEdgeStyle != EdgeStyle.None) {
                if (subString.textEdgeStyle == EdgeStyle.Uniform || subString.textEdgeStyle == EdgeStyle.Raised || subString.textEdgeStyle == EdgeStyle.Depressed) {
                    drawTextSpan(subString, canvas, xOffset, baseLine);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(subString.textEdgeColor);
                    textPaint.clearShadowLayer();
                    textPaint.setStrokeWidth(1f);
                    textPaint.setMaskFilter(null);
                    canvas.drawText(subString.text, xOffset, baseLine, textPaint);
                } else if (subString.textEdgeStyle == EdgeStyle.LeftDropShadow || subString.textEdgeStyle == EdgeStyle.RightDropShadow) {
                    drawTextSpan(subString, canvas, xOffset, baseLine);
                }
            } else {
                drawTextSpan(subString, canvas, xOffset, baseLine);
            }

            // Returns to the unjustified position for the next span and removes the bevel nudge.
            xOffset = preOffset;
            yOffset = (window.characterHeight) * rowNumber;
        }

        // Undoes every save made in this method, so that the caller's translation is left as it
        // was.
        canvas.restoreToCount(save);
    }

    /**
     * Draws a span's fill text. It resets the shared textPaint first, because drawRow may have
     * left it in stroke mode with the edge color.
     */
    private void drawTextSpan(Cea708Captions.CEA708Data.TextSpan subString, Canvas canvas, int left, int baseLine) {
        textPaint.setColor(subString.textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setMaskFilter(null);
        textPaint.setShader(null);
        textPaint.clearShadowLayer();
        // Half-transparent black shadow offset 2 pixels down and to the left or right. No other
        // edge style gets a shadow here.
        if (subString.textEdgeStyle == EdgeStyle.LeftDropShadow) {
            textPaint.setShadowLayer(2f, -2f, 2f, Color.argb(0x80, 0, 0, 0));
        } else if (subString.textEdgeStyle == EdgeStyle.RightDropShadow) {
            textPaint.setShadowLayer(2f, 2f, 2f, Color.argb(0x80, 0, 0, 0));
        }
        canvas.drawText(subString.text, left, baseLine, textPaint);
    }

    @Override
    public final void draw(final @NonNull CaptionCell captionCell, final @NonNull Canvas canvas) {
        synchronized (this) {
        }
    }

    /**
     * Paints each window in list order, so later windows cover earlier ones. Each pass is wrapped
     * in save and restoreToCount, so translations and clips do not leak into the next window.
     */
    public final void drawWindows(List<Cea708Captions.CEA708Data.Window> windows, Canvas canvas) {
        for (final Cea708Captions.CEA708Data.Window window : windows) {
            final int startSave = canvas.save();

            Rect dialogBorder;
            int x = window.area.x;
            int y = window.area.y;
            int w = window.area.width;
            int h = window.area.height;
            int fillColor = window.fillColor;
            int borderColor = window.borderColor;
            EdgeStyle edgeType = window.borderStyle;
            Opacity fillOpacity = window.fillOpacity;

            dialogBorder = new Rect(x, y, x + w, y + h);

            // Bevelled borders grow the rectangle by 3 pixels on every side. For example, x=10,
            // w=100 becomes left 7, right 113.
            if (edgeType == EdgeStyle.Depressed || edgeType == EdgeStyle.Raised) {
                dialogBorder = new Rect(
                        dialogBorder.left - 3,
                        dialogBorder.top - 3,
                        dialogBorder.right + 3,
                        dialogBorder.bottom + 3);
            }

            // Clears any shadow layer a previous window left on fillPaint before this window's
            // border logic decides whether to set one.
            fillPaint.clearShadowLayer();
            fillPaint.setColor(borderColor);

            // Only Uniform strokes an outline. The drop-shadow styles set a shadow layer that
            // takes effect in the background fill below, so a transparent window with a drop
            // shadow draws nothing here.
            if (edgeType == EdgeStyle.Uniform) {
                fillPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(dialogBorder, fillPaint);
            } else if (edgeType == EdgeStyle.LeftDropShadow) {
                fillPaint.setShadowLayer(4f, -4f, 4f, Color.argb(0x80, 0, 0, 0));
            } else if (edgeType == EdgeStyle.RightDropShadow) {
                fillPaint.setShadowLayer(4f, 4f, 4f, Color.argb(0x80, 0, 0, 0));
            }


            //Background fill
            if (fillOpacity != Opacity.Transparent) {
                fillPaint.setColor(fillColor);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(dialogBorder, fillPaint);
            }

            // Each bevel edge draws a rectangle just outside the border, clipped to a 10-pixel
            // strip just inside it. The red body is clipped away, and only its shadow, offset into
            // the strip, shows. Depressed gives light right and bottom edges and dark top and left
            // edges.
            if (edgeType == EdgeStyle.Depressed) {
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(Color.RED);

                fillPaint.setShadowLayer(3f, -3f, 0, Color.argb(0xC0, 0xFF, 0xFF, 0xFF));
                Rect shadowRect = new Rect(dialogBorder.right, dialogBorder.top, dialogBorder.right + 10, dialogBorder.bottom);
                Rect clipRect = new Rect(dialogBorder.right - 10, dialogBorder.top, dialogBorder.right, dialogBorder.bottom);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawRect(shadowRect, fillPaint);
                canvas.restore();

                fillPaint.setShadowLayer(3f, 0, -3f, Color.argb(0xC0, 0xFF, 0xFF, 0xFF));
                shadowRect = new Rect(dialogBorder.left, dialogBorder.bottom, dialogBorder.right, dialogBorder.bottom + 10);
                clipRect = new Rect(dialogBorder.left, dialogBorder.bottom - 10, dialogBorder.right, dialogBorder.bottom);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawRect(shadowRect, fillPaint);
                canvas.restore();

                fillPaint.setShadowLayer(5f, 0, 5f, Color.argb(128, 0, 0, 0));
                shadowRect = new Rect(dialogBorder.left, dialogBorder.top - 10, dialogBorder.right, dialogBorder.top);
                clipRect = new Rect(dialogBorder.left, dialogBorder.top, dialogBorder.right, dialogBorder.top + 10);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawRect(shadowRect, fillPaint);
                canvas.restore();

                fillPaint.setShadowLayer(5f, 5f, 0, Color.argb(128, 0, 0, 0));
                shadowRect = new Rect(dialogBorder.left - 10, dialogBorder.top, dialogBorder.left, dialogBorder.bottom);
                clipRect = new Rect(dialogBorder.left, dialogBorder.top, dialogBorder.left + 10, dialogBorder.bottom);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawRect(shadowRect, fillPaint);
                canvas.restore();
            } else if (edgeType == EdgeStyle.Raised) {
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(Color.RED);

                fillPaint.setShadowLayer(3f, 0, 3f, Color.argb(0xC0, 0xFF, 0xFF, 0xFF));
                Rect shadowRect = new Rect(dialogBorder.left, dialogBorder.top - 10, dialogBorder.right, dialogBorder.top);
                Rect clipRect = new Rect(dialogBorder.left, dialogBorder.top, dialogBorder.right, dialogBorder.top + 10);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawRect(shadowRect, fillPaint);
                canvas.restore();

                fillPaint.setShadowLayer(3f, 3f, 0, Color.argb(0xC0, 0xFF, 0xFF, 0xFF));
                shadowRect = new Rect(dialogBorder.left - 10, dialogBorder.top - 10, dialogBorder.left, dialogBorder.bottom);
                clipRect = new Rect(dialogBorder.left, dialogBorder.top, dialogBorder.left + 10, dialogBorder.bottom);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawRect(shadowRect, fillPaint);
                canvas.restore();

                fillPaint.setShadowLayer(5f, -5f, 0, Color.argb(128, 0, 0, 0));
                shadowRect = new Rect(dialogBorder.right, dialogBorder.top, dialogBorder.right + 10, dialogBorder.bottom);
                clipRect = new Rect(dialogBorder.right - 10, dialogBorder.top, dialogBorder.right, dialogBorder.bottom);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawRect(shadowRect, fillPaint);
                canvas.restore();

                fillPaint.setShadowLayer(5f, 0, -5f, Color.argb(128, 0, 0, 0));
                shadowRect = new Rect(dialogBorder.left, dialogBorder.bottom, dialogBorder.right, dialogBorder.bottom + 10);
                clipRect = new Rect(dialogBorder.left, dialogBorder.bottom - 10, dialogBorder.right, dialogBorder.bottom);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawRect(shadowRect, fillPaint);
                canvas.restore();
            }

            // Text size is set per window, and every span in its rows is measured and drawn at
            // this size.
            textPaint.setTextSize(window.fontHeight);
            // Moves the origin to the unexpanded area corner, so that row and span coordinates in
            // drawRow start at 0,0.
            canvas.translate(window.area.x, window.area.y);
            for (int j = 0; j < window.rows.size(); j++) {
                drawRow(window.rows.get(j), canvas, window, j);
            }

            canvas.restoreToCount(startSave);
        }
    }
}
