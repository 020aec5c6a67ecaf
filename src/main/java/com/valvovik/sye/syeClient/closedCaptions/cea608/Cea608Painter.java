/*
 * Draws CEA-608 caption cells on a canvas using a 15-row grid fitted to the host view. A layout
 * listener recomputes line height, character width, offsets and the text paint on each layout, and
 * draw() places each cell by row and column in that grid with the cell's colors, underline,
 * italics and background opacity. Both run under the painter's lock because draw mutates the text
 * paint the listener replaces.
 */
package com.valvovik.sye.syeClient.closedCaptions.cea608;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.valvovik.sye.syeClient.closedCaptions.CaptionCell;
import com.valvovik.sye.syeClient.closedCaptions.CaptionPainter;
import com.valvovik.sye.syeClient.closedCaptions.CaptionStyle;
import com.valvovik.sye.syeClient.logging.Logger2;

public final class Cea608Painter implements CaptionPainter {
	private static Typeface normalTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
	private static Typeface italicTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);

	private Paint backgroundPaint;
	private TextPaint textPaint;
	private final String tag = "SyeClosedCaption608Painter";
	private final ThreadLocal<Rect> boundsCache = new ThreadLocal<Rect>() {
		@Override
		final protected Rect initialValue() {
			return new Rect();
		}
	};
	private final float lineSpacingExtra;
	private final float lineSpacingMultiplier;
	private int lineHeight;
	private int charWidth;
	private int topOffset;
	private int leftOffset;

	public Cea608Painter(final View v) {
		// Theme line spacing, defaulting to 0 px extra and a 1.0 multiplier, is passed to each
		// StaticLayout in draw.
		TypedArray styledAttrs = v.getContext()
				.obtainStyledAttributes(null, new int[] { android.R.attr.lineSpacingExtra, android.R.attr.lineSpacingMultiplier }, 0, 0);
		lineSpacingExtra = styledAttrs.getDimensionPixelSize(0, 0);
		lineSpacingMultiplier = styledAttrs.getFloat(1, 1f);
		styledAttrs.recycle();
		// The text paint and grid metrics exist only after the view's first layout, so draw relies
		// on that having happened.
		v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			final public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				synchronized (Cea608Painter.this) {
					int width = right - left;
					int height = bottom - top;
					// Captions use 80% of the smaller view dimension
					final float displayHeightDelta = 0.8F;
					int displayHeight = Math.round(Math.min(width, height) * displayHeightDelta);
					// E.g. a 1920x1080 view gives displayHeight 864, a line height of 57 px by
					// integer division, text size 45.6 and a top offset of 108.
					Cea608Painter.this.lineHeight = Math.round(displayHeight / 15);
					Cea608Painter.this.textPaint = new TextPaint();
					Cea608Painter.this.textPaint.setAntiAlias(true);
					Cea608Painter.this.textPaint.setSubpixelText(true);
					float textSize = (float) (lineHeight * 0.8);
					Cea608Painter.this.textPaint.setTextSize(textSize);
					Cea608Painter.this.textPaint.setTypeface(Cea608Painter.normalTypeface);
					// A row of 32 'm' sets the full caption width, which is centred horizontally
					// and split into 32 integer-width columns.
					float lineWidth = Cea608Painter.this.textPaint.measureText("mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm");
					Cea608Painter.this.topOffset = Math.round((height - displayHeight) / 2);
					Cea608Painter.this.leftOffset = Math.round((width - lineWidth) / 2);
					Cea608Painter.this.charWidth = ((int) lineWidth) / 32;
				}
			}

		});
		this.backgroundPaint = new Paint();
		this.backgroundPaint.setAntiAlias(true);
		this.backgroundPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	final public void draw(final CaptionCell cell, Canvas dst) {
		synchronized (this) {
			// Rows are 1-based and columns 0-based: row 15 with the metrics above lands at top 108
			// + 14 * 57 = 906.
			int top = this.topOffset + ((cell.getRow() - 1) * this.lineHeight);
			int left = this.leftOffset + (cell.getColumn() * this.charWidth);
			// Reduces to (end - column) * charWidth since getLength returns the end column; column
			// 4, end 10 and 27 px columns give 162 px.
			int width = (this.leftOffset + (cell.getLength() * this.charWidth)) - left;
			String text = cell.getText();
			StaticLayout textLayout = new StaticLayout(text,
					this.textPaint,
					width,
					Layout.Alignment.ALIGN_NORMAL,
					this.lineSpacingMultiplier,
					this.lineSpacingExtra,
					true);
			int saveCount = dst.save();
			dst.translate(left, top);
			CaptionStyle style = cell.getStyle();
			this.textPaint.setColor(colorValue(style.textColor));
			this.textPaint.setUnderlineText((style.textAttributes & CaptionStyle.CaptionAttribute.Underline.value) != 0);
			this.textPaint.setTypeface((style.textAttributes & CaptionStyle.CaptionAttribute.Italics.value) != 0 ?
					Cea608Painter.italicTypeface :
					Cea608Painter.normalTypeface);
			// setColor also sets alpha from the color, so forcing 255 keeps text opaque even for
			// NoColor.
			this.textPaint.setAlpha(255);
			this.textPaint.setStyle(Paint.Style.FILL);
			// Background is drawn only when some attribute bit is set and Transparent is clear;
			// Opaque wins over SemiTransparent, and with neither the alpha stays 0 after a
			// warning.
			if (((CaptionStyle.CaptionAttribute.Transparent.value & style.backgroundAttribute) == 0) &&
				(style.backgroundAttribute != CaptionStyle.CaptionAttribute.NoAttribute.value)){
				// Show background
				this.backgroundPaint.setColor(colorValue(style.backgroundColor));
				int bgAlpha = 0;
				if ((style.backgroundAttribute & CaptionStyle.CaptionAttribute.Opaque.value) != 0) {
					bgAlpha = 255;
				} else if ((style.backgroundAttribute & CaptionStyle.CaptionAttribute.SemiTransparent.value) != 0) {
					bgAlpha = 128;
				} else {
					Logger2.warn(style.tag, "bg attribute is unknown");
				}
				this.backgroundPaint.setAlpha(bgAlpha);
				int widthToDraw = (int) Math.ceil(this.textPaint.measureText(text));
				dst.drawRect(textLayout.getLineLeft(0),
						0,
						widthToDraw,
						this.lineHeight,
						this.backgroundPaint);
			}

			dst.drawText(text, textLayout.getLineStart(0), textLayout.getLineBaseline(0), this.textPaint);

			dst.restoreToCount(saveCount);
		}
	}

	/**
	 * Matches the exact enum constant name, case-sensitively; null or unknown names log a warning
	 * and give NoColor's value 0.
	 */
	private int colorValue(String name) {
		if (name != null) {
			for (CaptionStyle.CaptionColor color : CaptionStyle.CaptionColor.values()) {
				if (color.name().equals(name)) {
					return color.value;
				}
			}
		}
		Logger2.warn(tag, "caption color is unknown");
		return CaptionStyle.CaptionColor.NoColor.value;
	}
}
