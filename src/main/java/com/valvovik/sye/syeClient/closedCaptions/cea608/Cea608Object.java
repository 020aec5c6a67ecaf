/*
 * Parses one CEA-608 caption update from a JSON string into a display time and a flat list of
 * cells. Every token of every row becomes a Cea608Token tagged with its row's number, so two rows
 * of three tokens yield six cells and an empty rows array yields none. A missing channel,
 * localDisplayTime or rows fails the whole block with a JSONException, as does a string that is
 * not valid JSON.
 */
package com.valvovik.sye.syeClient.closedCaptions.cea608;

import com.valvovik.sye.syeClient.closedCaptions.CCType;
import com.valvovik.sye.syeClient.closedCaptions.CaptionBlock;
import com.valvovik.sye.syeClient.closedCaptions.CaptionCell;
import com.valvovik.sye.syeClient.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Cea608Object implements CaptionBlock {
	private int channel;
	private long displayTime;
	private List<CaptionCell> rows;
	private final String tag = "SyeClosedCaption608Object";
	private final Logger2 logger = Logger2.getInstance2();

	public Cea608Object(String input) throws JSONException
	{
		this.rows = new ArrayList<>();

		JSONObject json = new JSONObject(input);
		if (!json.has("channel")) {
			Logger2.debug(tag, "no channel in CC object");
			throw new JSONException("no channel in CC object");
		}

		this.channel = json.getInt("channel");
		if (!json.has("localDisplayTime")) {
			Logger2.debug(tag, "no pts in CC object");
			throw new JSONException("no pts in CC object");
		}

		this.displayTime = json.getLong("localDisplayTime");
		if (!json.has("rows")) {
			Logger2.debug(tag, "no rows in CC object");
			throw new JSONException("no rows in CC object");
		}

		JSONArray rows = json.getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (!row.has("rowNumber") && !row.has("tokens")) {
				Logger2.debug(tag, "no row nor tokens in CC rows array");
				throw new JSONException("no row nor tokens in CC rows array");
			}

			int rowNumber = row.getInt("rowNumber");
			JSONArray tokens = row.getJSONArray("tokens");
			for (int p = 0; p < tokens.length(); p++) {
				// Any field missing from a token or its style aborts the whole block, not just
				// that token.
				this.rows.add(new Cea608Token(rowNumber, tokens.getJSONObject(p)));
			}
		}
	}

	@Override
	final public Long getDisplayTime() {
		return this.displayTime;
	}

	@Override
	final public CCType getType() {
		return CCType.NTSCC;
	}

	@Override
	final public List<CaptionCell> getCaptions() {
		// Returns the internal list, not a copy, so callers share the parsed cells.
		return this.rows;
	}
}
