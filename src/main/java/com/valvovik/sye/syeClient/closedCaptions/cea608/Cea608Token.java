/*
 * One styled run of CEA-608 text in a caption row, read from a token JSON object, with the row
 * number supplied by the enclosing row.
 */
package com.valvovik.sye.syeClient.closedCaptions.cea608;

import com.valvovik.sye.syeClient.closedCaptions.CaptionCell;
import com.valvovik.sye.syeClient.closedCaptions.CaptionStyle;

import org.json.JSONException;
import org.json.JSONObject;

public final class Cea608Token implements CaptionCell {
	private int row;
	private int position;
	private int end;
	private String text;
	private CaptionStyle style;
	private final String tag = "SyeClosedCaptionToken608";

	/**
	 * pos, end and rowSubString are required, and the same object must also carry the four style
	 * fields, because CaptionStyle is parsed from it.
	 */
	public Cea608Token(int row, JSONObject token) throws JSONException {
		this.row = row;
		if (!token.has("pos")) {
			throw new JSONException("pos field is missing in CC");
		}
		this.position = token.getInt("pos");

		if (!token.has("end")) {
			throw new JSONException("end field is missing in CC");
		}
		this.end = token.getInt("end");

		if (!token.has("rowSubString")) {
			throw new JSONException("rowSubString field is missing in CC");
		}
		this.text = token.getString("rowSubString");
		this.style = new CaptionStyle(token);
	}

	@Override
	final public int getRow() {
		return this.row;
	}

	@Override
	final public int getColumn() {
		return this.position;
	}

	@Override
	final public int getLength() {
		return this.end;
	}

	@Override
	final public String getText() {
		return this.text;
	}

	@Override
	final public CaptionStyle getStyle() {
		return this.style;
	}
}
