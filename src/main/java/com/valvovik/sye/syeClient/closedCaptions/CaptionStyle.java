/*
 * Holds the colors and attribute flags of one caption cell, either neutral defaults or four
 * required fields read from JSON. Colors are kept as CaptionColor constant names and attributes as
 * bit masks of CaptionAttribute values, which the painter decodes when drawing.
 */
package com.valvovik.sye.syeClient.closedCaptions;

import com.valvovik.sye.syeClient.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptionStyle {
	public String tag = "SyeClosedCaptionStyle";
	public final Logger2 logger = Logger2.getInstance2();

	public String backgroundColor;
	public String textColor;
	public int backgroundAttribute;
	public int textAttributes;

	public CaptionStyle() {
		backgroundColor = CaptionColor.NoColor.toString();
		textColor = CaptionColor.NoColor.toString();
		backgroundAttribute = CaptionAttribute.NoAttribute.value;
		textAttributes = CaptionAttribute.NoAttribute.value;
	}

	/**
	 * Throws JSONException naming the first missing field of bgColor, textColor, bgAttribute and
	 * textAttributes.
	 */
	public CaptionStyle(JSONObject style) throws JSONException
	{
		if (!style.has("bgColor")) {
			throw new JSONException("bgColor field is missing in CC");
		}
		this.backgroundColor = style.getString("bgColor");

		if (!style.has("textColor")) {
			throw new JSONException("textColor field is missing in CC");
		}
		this.textColor = style.getString("textColor");

		if (!style.has("bgAttribute")) {
			throw new JSONException("bgAttribute field is missing in CC");
		}
		this.backgroundAttribute = style.getInt("bgAttribute");

		if (!style.has("textAttributes")) {
			throw new JSONException("textAttributes field is missing in CC");
		}
		this.textAttributes = style.getInt("textAttributes");
	}

	public enum CaptionColor {
		/**
		 * Values are ARGB ints; every color but NoColor is fully opaque, while NoColor is 0, fully
		 * transparent.
		 */
		NoColor(0x00),
		Black(0xFF000000),
		White(0xFFFFFFFF),
		Green(0xFF00FF00),
		Blue(0xFF0000FF),
		Cyan(0xFF00FFFF),
		Red(0xFFFF0000),
		Yellow(0xFFFFFF00),
		Magenta(0xFFFF00FF);

		public int value;

		CaptionColor(int value) {
			this.value = value;
		}
	}

	public enum CaptionAttribute {
		/**
		 * Flags are OR-ed into one int, so 0x09 means Italics plus Opaque.
		 */
		NoAttribute(0x00),
		Italics(0x01),
		Underline(0x02),
		Flashing(0x04),
		Opaque(0x08),
		SemiTransparent(0x10),
		Transparent(0x20);

		public int value;

		CaptionAttribute(int value) {
			this.value = value;
		}
	}
}
