/*
 * Turns a JSON array of caption frames into a tree of plain objects that Cea708Painter draws. Each
 * frame holds its display time, base size, safe area, service number and windows. Each window
 * holds its geometry, style and rows, and each row holds styled text spans. Parsing runs eagerly
 * through nested constructors, from the outer constructor down to TextSpan. Any bad element makes
 * construction throw, so a block only exists if every level parsed.
 */
package com.valvovik.sye.syeClient.closedCaptions.cea708;

import com.valvovik.sye.syeClient.closedCaptions.CCType;
import com.valvovik.sye.syeClient.closedCaptions.CaptionBlock;
import com.valvovik.sye.syeClient.closedCaptions.CaptionCell;
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle;
import com.valvovik.sye.syeClient.generated.enums.cEA708.FontStyle;
import com.valvovik.sye.syeClient.generated.enums.cEA708.Justification;
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity;
import com.valvovik.sye.syeClient.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Cea708Captions implements CaptionBlock {
    private final String tag = "SyeClosedCaption708Object";
    private final Logger2 syeHelper = Logger2.getInstance2();
    private List<CaptionCell> captions = new ArrayList<>();
    /**
     * Frames are kept in JSON array order, and getDisplayTime reads only the first one.
     */
    private List<CEA708Data> frames = new ArrayList<>();

    /**
     * The argument is parsed as JSON array text, whatever its name says. Each element must be a
     * JSON object, or the cast throws ClassCastException. A missing or mistyped key in any nested
     * level throws JSONException out of this constructor.
     */
    public Cea708Captions(final String base64) throws JSONException {
        JSONArray array = new JSONArray(base64);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject jsonObject = (JSONObject) array.get(i);
            frames.add(new CEA708Data(jsonObject));
        }
    }

    @Override
    public final Long getDisplayTime() {
        // Needs at least one frame: for an empty array, get(0) throws IndexOutOfBoundsException.
        return frames.get(0).localDisplayTime;
    }

    @Override public final CCType getType() {
        return CCType.DTVCC;
    }

    @Override public final List<CaptionCell> getCaptions() {
        return captions;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this block.
     */
    public final List<CEA708Data> getFrames() {
        return frames;
    }

    /**
     * One decoded frame. The no-arg constructor leaves every number zero, safeArea null and
     * windows empty.
     */
    public static final class CEA708Data {
        private final String tag = "CEA708Data";
        private final Logger2 syeHelper = Logger2.getInstance2();
        public int baseHeight;
        public int baseWidth;
        /**
         * Package-private so that the enclosing class can read it for getDisplayTime.
         */
        long localDisplayTime;
        private SafeArea safeArea;
        private int service;
        private List<Window> windows = new ArrayList<>();

        public CEA708Data() {

        }

        public CEA708Data(JSONObject jsonObject) throws JSONException {
            baseHeight = jsonObject.getInt("baseHeight");
            baseWidth = jsonObject.getInt("baseWidth");
            localDisplayTime = jsonObject.getLong("localDisplayTime");
            safeArea = new SafeArea(jsonObject.getJSONObject("safeArea"));
            service = jsonObject.getInt("service");

            // Windows are appended in JSON order, and Cea708Painter.drawWindows paints them in
            // that order, so later windows paint over earlier ones.
            JSONArray windowArray = jsonObject.getJSONArray("windows");
            for (int i = 0; i < windowArray.length(); i++) {
                windows.add(new Window((JSONObject) windowArray.get(i)));
            }
        }

        public final List<Window> getWindows() {
            return windows;
        }

        /**
         * A rectangle read from the keys w, h, x and y. Windows reuse this class for their area,
         * which the painter fills and uses as the origin for rows.
         */
        public static final class SafeArea {
            public int width;
            public int height;
            public int x;
            public int y;

            public SafeArea() {
            }

            public SafeArea(JSONObject jsonObject) throws JSONException {
                width = jsonObject.getInt("w");
                height = jsonObject.getInt("h");
                x = jsonObject.getInt("x");
                y = jsonObject.getInt("y");
            }
        }

        /**
         * Style and geometry for one caption window. characterHeight is the vertical pitch between
         * rows, and characterWidth is the width the painter gives each column of a blank span.
         * fontHeight becomes the text size.
         */
        public static final class Window {
            public SafeArea area;
            public List<Row> rows = new ArrayList<>();
            public int borderColor;
            public int anchorX;
            public int anchorY;
            public EdgeStyle borderStyle;
            public int characterHeight;
            public int characterWidth;
            public int fillColor;
            public Opacity fillOpacity;
            public int fontHeight;
            public Justification justification;

            public Window() {
            }

            public Window(JSONObject jsonObject) throws JSONException {
                area = new SafeArea(jsonObject.getJSONObject("area"));
                anchorX = jsonObject.getInt("ax");
                anchorY = jsonObject.getInt("ay");
                borderColor = jsonObject.getInt("borderColor");
                // Border style, fill opacity and justification arrive as integer codes and are
                // mapped to the generated enums through parseValue.
                borderStyle = EdgeStyle.parseValue(jsonObject.getInt("borderStyle"));
                characterHeight = jsonObject.getInt("ch");
                characterWidth = jsonObject.getInt("cw");
                fillColor = jsonObject.getInt("fillColor");
                fillOpacity = Opacity.parseValue(jsonObject.getInt("fillOpacity"));
                fontHeight = jsonObject.getInt("fontHeight");
                justification = Justification.parseValue(jsonObject.getInt("justification"));

                // "rows" is an array of arrays, and each inner array becomes one Row whose index
                // sets its vertical position.
                final JSONArray windowArray = jsonObject.getJSONArray("rows");
                for (int i = 0; i < windowArray.length(); i++) {
                    final Row row = new Row(windowArray.getJSONArray(i));
                    rows.add(row);
                }
            }
        }

        /**
         * cells is package-private because Cea708Painter, in the same package, iterates it
         * directly.
         */
        public final static class Row {
            List<TextSpan> cells = new ArrayList<>();

            public Row() {
            }

            public Row(JSONArray jsonArray) throws JSONException {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final TextSpan textSpan = new TextSpan(jsonArray.getJSONObject(i));
                    cells.add(textSpan);
                }
            }
        }

        /**
         * A run of text with one style inside a row. position and end come from "pos" and "end",
         * and the painter uses end minus position only to size runs whose text is empty.
         */
        public final static class TextSpan {
            public int bgColor;
            public Opacity bgOpacity;
            public int end;
            public FontStyle fontStyle;
            public int position;
            public String text;
            public int textColor;
            public int textEdgeColor;
            public EdgeStyle textEdgeStyle;
            public boolean italics;
            public Opacity textOpacity;
            public boolean underline;

            public TextSpan() {

            }

            public TextSpan(JSONObject object) throws JSONException {
                bgColor = object.getInt("bgColor");
                bgOpacity = Opacity.parseValue(object.getInt("bgOpacity"));
                end = object.getInt("end");
                fontStyle = FontStyle.parseValue(object.getInt("fontStyle"));
                position = object.getInt("pos");
                // The text may be empty. The painter draws nothing for an empty run and advances
                // by its column count instead.
                text = object.getString("rowSubString");
                textColor = object.getInt("textColor");
                textEdgeColor = object.getInt("textEdgeColor");
                textEdgeStyle = EdgeStyle.parseValue(object.getInt("textEdgeStyle"));
                italics = object.getBoolean("textItalics");
                textOpacity = Opacity.parseValue(object.getInt("textOpacity"));
                underline = object.getBoolean("textUnderline");
            }

        }
    }
}
