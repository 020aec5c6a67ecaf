/*
 * Turns TTML/DFXP-style subtitle XML into a SubtitleCollection in a single pass of an
 * XmlPullParser. Start tags for style, region, p and initial copy their attributes into one shared
 * map, and the matching end tag turns that map into an element and then clears it. Span tags push
 * styles onto a stack that records character offsets into the current paragraph's text. Ruby base
 * and ruby text styling produce annotation elements. V1 or V2 helper parsers, chosen from the
 * subtitle format or from config, build the text, style and region elements, and the text elements
 * are then sorted by time. Stream parsing can shift element times so they line up with a
 * fragment's start time.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import android.util.Xml;
import android.view.Gravity;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleShowBackgroundStatus;
import com.amazon.avod.core.subtitle.SubtitleTextStylingType;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Overflow;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.playback.DurationUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The only instance state is the config and the trim flag, both final. All parse state lives in
 * local variables of parse, so each call starts from empty maps, lists and stacks.
 */
class SubtitleParser {
    // 2^6 - this is the estimated size of the XML string inside a <p/> node
    private static final int ESTIMATED_SUBTITLE_TEXT_ELEMENT_LENGTH = 64;
    /**
     * The platform line separator has two uses: it is appended for each <br>, and it is removed
     * from text nodes when trimming is on.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final int DEFAULT_POSITION_INDEX = -1;
    /**
     * This sentinel has two meanings. parseTime returns it when it fails, and parseXmlFile passes
     * it as startTimeMillis to mean no fragment start time, which keeps element times absolute.
     */
    private static final long INVALID_TIME = -1;

    private final SubtitleConfig mSubtitleConfig;
    /**
     * When true, line separators inside text nodes are removed before the text is stored. Line
     * breaks then come only from <br> tags.
     */
    private final boolean mShouldTrimNewLineOverflow;

    /**
     * Public constructor for SubtitleParser.
     */
    public SubtitleParser() {
        // Both the config and the trim flag come from the same singleton instance.
        this(SubtitleConfig.getInstance(), SubtitleConfig.getInstance().mShouldTrimNewLineOverflow());
    }

    /**
     * Lets tests pass their own config and trim flag instead of reading the singleton.
     */
    @VisibleForTesting
    public SubtitleParser(@Nonnull final SubtitleConfig subtitleConfig,
                          final boolean shouldTrimNewLineOverflow) {
        mSubtitleConfig = subtitleConfig;
        mShouldTrimNewLineOverflow = shouldTrimNewLineOverflow;
    }

    /**
     * Each attribute name is resolved with SubtitleAttribute.findMatch. Unrecognized names are
     * logged and dropped. Because the result is an EnumMap, two names that resolve to the same
     * attribute keep only the later value. The method throws when the parser is not positioned on
     * a start tag.
     */
    private Map<SubtitleAttribute, String> getAttributes(final XmlPullParser xmlPullParser) throws NoSuchFieldException {
        // getAttributeCount returns -1 when the current event is not a start tag
        final int attributeCount = xmlPullParser.getAttributeCount();
        if (attributeCount == -1) {
            throw new NoSuchFieldException("Required entity attributes missing");
        }

        final Map<SubtitleAttribute, String> attributes = new EnumMap<SubtitleAttribute, String>(SubtitleAttribute.class);
        for (int i = 0; i < attributeCount; i++) {
            final String attributeName = xmlPullParser.getAttributeName(i);
            final String attributeValue = xmlPullParser.getAttributeValue(i);
            final SubtitleAttribute subtitleAttribute = SubtitleAttribute.findMatch(attributeName);

            if (subtitleAttribute == SubtitleAttribute.UNRECOGNIZED) {
                DLog.devf("Unrecognized attribute [%s] with value [%s]", attributeName, attributeValue);
            } else {
                attributes.put(subtitleAttribute, attributeValue);
            }
        }

        return attributes;
    }

    /**
     * The value is lowercased before lookup, so "After" becomes "after" and maps to BOTTOM. A
     * missing or unknown value falls back to TOP.
     */
    private static int getGravityForDisplayAlign(@Nonnull final Map<SubtitleAttribute, String> attributes) {

        final Map<String, Integer> displayAlignMap = ImmutableMap.of(
                "before", Gravity.TOP,
                "center", Gravity.CENTER_VERTICAL,
                "after", Gravity.BOTTOM);

        if (!attributes.containsKey(SubtitleAttribute.DISPLAY_ALIGN)) {
            return Gravity.TOP;
        } else {
            final String align = attributes.get(SubtitleAttribute.DISPLAY_ALIGN).toLowerCase();
            return displayAlignMap.containsKey(align) ? displayAlignMap.get(align) : Gravity.TOP;
        }
    }

    /**
     * The value is lowercased before lookup, so "START" maps to Gravity.START. A missing or
     * unknown value falls back to CENTER_HORIZONTAL.
     */
    private static int getGravityForTextAlign(@Nonnull final Map<SubtitleAttribute, String> attributes) {
        final Map<String, Integer> textAlignMap = ImmutableMap.of(
                "left", Gravity.LEFT,
                "right", Gravity.RIGHT,
                "center", Gravity.CENTER_HORIZONTAL,
                "start", Gravity.START,
                "end", Gravity.END);

        if (!attributes.containsKey(SubtitleAttribute.TEXT_ALIGN)) {
            return Gravity.CENTER_HORIZONTAL;
        } else {
            final String align = attributes.get(SubtitleAttribute.TEXT_ALIGN).toLowerCase();
            return textAlignMap.containsKey(align) ? textAlignMap.get(align) : Gravity.CENTER_HORIZONTAL;
        }
    }

    /**
     * Only the innermost open span (the top of the stack) is checked. Its style id is looked up
     * among the styles already built at </style> end tags. Ruby TEXT and BASE are returned as they
     * are. An empty stack, an unknown style id or any other ruby value gives NONE.
     */
    private SubtitleTextStylingType getTextStyleType(
            final Stack<SubtitleTextStyle> stack,
            final Map<String, SubtitleStyleElement> styleElementMap) {
        if (stack.size() > 0) {
            final SubtitleStyleElement element = styleElementMap.get(stack.peek().getStyleId());

            if (element != null && element.getRuby() == SubtitleTextStylingType.TEXT) {
                return SubtitleTextStylingType.TEXT;
            }

            if (element != null && element.getRuby() == SubtitleTextStylingType.BASE) {
                return SubtitleTextStylingType.BASE;
            }
        }
        return SubtitleTextStylingType.NONE;
    }

    /**
     * The state in the locals below carries across events, so the order of XML events matters.
     * Styles must close before the paragraphs that use them are read. Each paragraph's text, spans
     * and annotations collect until </p>, where they become one element and are then reset.
     */
    private SubtitleCollection parse(@Nonnull final InputStream inputStream,
                                     final boolean isForcedNarrative,
                                     final long delayMillis,
                                     final long startTimeMillis,
                                     @Nonnull final TextElementParser textElementParser,
                                     @Nonnull final StyleElementParser styleElementParser,
                                     @Nonnull final RegionElementParser regionElementParser)
            throws XmlPullParserException, NoSuchFieldException, IOException {
        final List<SubtitleTextElement> subtitleTextElementList = Lists.newArrayList();
        final Map<String, SubtitleStyleElement> styleElementMap = new HashMap<String, SubtitleStyleElement>();
        final Map<String, SubtitleRegionElement> regionElementMap = new HashMap<String, SubtitleRegionElement>();
        // A namespace-aware parser reads the stream as UTF-8. Tag names are matched through
        // SubtitleTag.findMatch.
        final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(true);
        final XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
        xmlPullParser.setInput(inputStream, Xml.Encoding.UTF_8.toString());

        // These are document-wide values filled from <body> and the initial tag. Each stays null,
        // or UNRECOGNIZED for the background, when its source attribute is absent.
        String textBody = null;
        String bodyStyle = null;
        String fontSize = null;
        String lineHeight = null;
        SubtitleShowBackgroundStatus showBackground = SubtitleShowBackgroundStatus.UNRECOGNIZED;

        final StringBuilder subtitleText = new StringBuilder(ESTIMATED_SUBTITLE_TEXT_ELEMENT_LENGTH);
        // This one map is reused for every tag. Start tags add to it with putAll and never clear
        // it, so span attributes inside a paragraph merge into the same map and overwrite keys of
        // the same name. Only end tags clear it.
        final Map<SubtitleAttribute, String> subtitleAttributeMap = Maps.newEnumMap(SubtitleAttribute.class);
        // Open spans are pushed with their start offset. When a span closes it is popped, given
        // its end offset and moved to subtitleTextStyleList.
        final Stack<SubtitleTextStyle> textStyleStack = new Stack<SubtitleTextStyle>();
        final List<SubtitleTextStyle> subtitleTextStyleList = new ArrayList<SubtitleTextStyle>();
        final List<SubtitleAnnotationElement> annotationElementList = new ArrayList<SubtitleAnnotationElement>();
        // These hold the inclusive character range of the most recent ruby base text. The ruby
        // text that follows attaches to that range. Both are -1 until a base text has been read.
        int beginAnnotationIndex = -1;
        int endAnnotationIndex = -1;
        // A value of 0 means no paragraph begin time has been recorded yet.
        long firstElementBeginTime = 0;
        long resyncStartTimeMillis = startTimeMillis; // starts at the given start time and is moved per element when a start time is given

        // Event types not handled below, such as comments, fall through to the next() at the
        // bottom of the loop.
        int event = xmlPullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_DOCUMENT) {
                DLog.devf("-----STARTING DOCUMENT READ-----");
            } else if (event == XmlPullParser.START_TAG) {
                final SubtitleTag elementType = SubtitleTag.findMatch(xmlPullParser.getName());

                switch (elementType) {
                    case TT:
                        final Map<SubtitleAttribute, String> languageAttributeMap = getAttributes(xmlPullParser);

                        if (languageAttributeMap.containsKey(SubtitleAttribute.LANGUAGE)) {
                            @SuppressWarnings("unused")
                            final String language = languageAttributeMap.get(SubtitleAttribute.LANGUAGE);
                        }
                        break;
                    // The whole unrecognized subtree, including its text, is skipped.
                    // skipUnsupportedTag leaves the parser on the matching end tag, so next()
                    // steps past it. The continue avoids the bottom next(), which would otherwise
                    // drop one more event.
                    case UNRECOGNIZED:
                        DLog.warnf("UNSUPPORTED START TAG: <%s>", xmlPullParser.getName());
                        skipUnsupportedTag(xmlPullParser);
                        event = xmlPullParser.next();

                        continue;
                    // The body's region id is kept as textBody. Its style id is kept as bodyStyle.
                    case BODY:
                        final Map<SubtitleAttribute, String> bodyMap = getAttributes(xmlPullParser);
                        bodyStyle = bodyMap.get(SubtitleAttribute.STYLE);
                        textBody = bodyMap.get(SubtitleAttribute.REGION);
                        break;
                    case STYLE:
                    case REGION:
                    case P:
                    case INITIAL:
                        // the attributes of the start tag for all of these tags are copied to a map
                        // and turned into elements when the matching end tag is read
                        subtitleAttributeMap.putAll(getAttributes(xmlPullParser));
                        break;
                    case SPAN:
                        // common practice is to assign a font or color using the <span> tag
                        // eg. <span style="foo">bar</span>
                        // this logic will maintain order for multiple nested spans
                        //
                        // <p begin="1:00" end="12:00"><span style="foo"><span style="bar">baz</span></span></p>
                        // above we want the set style value to be "bar" and the open span's style value to be "foo"
                        // to process this we maintain a stack of the style attributes
                        // 1) parsers style="foo" opens a span. style "foo" now set
                        // 2) parsers style="bar" opens a span. style "bar" now set
                        // close </span> "bar" style is closed and returned to previously set value "foo"
                        // close </span> "foo" no longer set
                        final Map<SubtitleAttribute, String> attributes = getAttributes(xmlPullParser);
                        // Only spans that carry a style are pushed. The start offset is the
                        // current text length in both branches of the ternary. For example, if the
                        // buffer already holds "Hi " (length 3), the span starts at 3.
                        if (attributes.containsKey(SubtitleAttribute.STYLE)) {
                            SubtitleTextStyle subtitleTextStyle = new SubtitleTextStyle();
                            subtitleTextStyle.setStyleId(attributes.get(SubtitleAttribute.STYLE));
                            final int startIdx = subtitleText.length() == 0 ? 0 : subtitleText.length();
                            subtitleTextStyle.setStart(startIdx);
                            textStyleStack.push(subtitleTextStyle);
                        }
                        subtitleAttributeMap.putAll(attributes);
                        break;
                    // The separator is appended even when trimming is on, because trimming only
                    // touches text nodes.
                    case BR:
                        subtitleText.append(LINE_SEPARATOR);
                        break;
                }
            } else if (event == XmlPullParser.TEXT && !xmlPullParser.isWhitespace()) {
                String text = xmlPullParser.getText();
                if (mShouldTrimNewLineOverflow) {
                    text = text.replace(LINE_SEPARATOR, ""); //remove unexpected line separators.
                }
                final SubtitleTextStylingType type = getTextStyleType(textStyleStack, styleElementMap);
                switch (type) {
                    // The base text is appended and its range recorded with an inclusive end. For
                    // example, if "xy" is appended to a buffer of length 3, the range is begin 3,
                    // end 3 + 2 - 1 = 4.
                    case BASE:
                        beginAnnotationIndex = subtitleText.length() == 0 ? 0 : subtitleText.length();
                        endAnnotationIndex = beginAnnotationIndex + text.length() - 1;
                        subtitleText.append(text);
                        break;
                    // Ruby text is not added to the visible text. It becomes an annotation over
                    // the last recorded base range.
                    case TEXT:
                        final SubtitleAnnotationElement annotationElement = SubtitleAnnotationElement.newBuilder()
                                .setStart(beginAnnotationIndex)
                                .setEnd(endAnnotationIndex)
                                .setAnnotationText(text).build();
                        annotationElementList.add(annotationElement);
                        break;
                    case NONE:
                    default:
                        subtitleText.append(text);
                        break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                final SubtitleTag elementType = SubtitleTag.findMatch(xmlPullParser.getName());

                switch (elementType) {
                    // Only the keys present in the initial tag replace the document defaults. The
                    // show-background string is mapped through
                    // SubtitleShowBackgroundStatus.findMatch.
                    case INITIAL:
                        final Map<SubtitleAttribute, String> initialParams = subtitleAttributeMap;

                        if (initialParams.containsKey(SubtitleAttribute.FONT_SIZE)) {
                            fontSize = initialParams.get(SubtitleAttribute.FONT_SIZE);
                        }

                        if (initialParams.containsKey(SubtitleAttribute.LINE_HEIGHT)) {
                            lineHeight = initialParams.get(SubtitleAttribute.LINE_HEIGHT);
                        }

                        if (initialParams.containsKey(SubtitleAttribute.SHOW_BACKGROUND)) {
                            showBackground = SubtitleShowBackgroundStatus.findMatch(initialParams.get(SubtitleAttribute.SHOW_BACKGROUND));
                        }

                        subtitleAttributeMap.clear();
                        break;
                    // A style with no valid attributes is dropped, but the map is still cleared
                    // below.
                    case STYLE:
                        // build a StyleElement with the attributes and add it to the list of all styles
                        if (styleElementParser.hasValidAttributes(subtitleAttributeMap)) {
                            SubtitleStyleElement styleElement = styleElementParser.parse(subtitleAttributeMap);

                            // store the styles in a map they can be assigned to subtitleTextElement tokens later
                            styleElementMap.put(styleElement.getId(), styleElement);
                        }

                        // the map of xmlPullParser attributes must be cleared before it can be reused
                        // not clearing the map will leave stray attributes in subtitleAttributeMap when it's used again!
                        subtitleAttributeMap.clear();
                        break;
                    case REGION:
                        // A region that fails hasValidAttributes is dropped, but the map is still
                        // cleared.
                        if (regionElementParser.hasValidAttributes(subtitleAttributeMap)) {
                            SubtitleRegionElement regionElement = regionElementParser.parse(subtitleAttributeMap);

                            // store the region into a map so they can be assigned to subtitleTextElement tokens later
                            regionElementMap.put(regionElement.getId(), regionElement);
                        }

                        subtitleAttributeMap.clear();
                        break;
                    case P:
                        // Paragraphs whose begin or end time is missing, unparseable or out of
                        // order are skipped entirely. Their text is still discarded by the reset
                        // below.
                        if (textElementParser.hasValidAttributes(subtitleAttributeMap)) {
                            // This runs only in stream mode. The first valid paragraph keeps
                            // resyncStartTimeMillis equal to startTimeMillis, and later ones keep
                            // their offset from it. For example, with start 10000 and a first
                            // begin of 5000, the first element stays at 10000. A second element
                            // with begin 7500 gets 7500 - 5000 + 10000 = 12500.
                            if (startTimeMillis != INVALID_TIME) {
                                long beginTime = parseTime(subtitleAttributeMap.get(SubtitleAttribute.BEGIN));
                                if (firstElementBeginTime != 0) {
                                    // any element after the first one has its start time adjusted
                                    // according to its distance from the first element.
                                    resyncStartTimeMillis = beginTime - firstElementBeginTime + startTimeMillis;
                                } else {
                                    firstElementBeginTime = beginTime;
                                }

                                DLog.devf("SubtitleParser - fragmentStartTimeMillis [%d], elementBeginTime [%d]", startTimeMillis, beginTime);
                            }
                            // When no start time was given, resyncStartTimeMillis is INVALID_TIME
                            // and the element keeps its absolute times. The style and annotation
                            // lists are copied inside parse, so clearing them afterwards is
                            // allowed.
                            SubtitleTextElement subtitleTextElement = textElementParser.parse(subtitleAttributeMap, subtitleText.toString(), delayMillis, resyncStartTimeMillis,
                                    subtitleTextStyleList, annotationElementList);
                            subtitleTextElementList.add(subtitleTextElement);
                        }
                        // All per-paragraph state is reset whether or not an element was built.
                        // Without this, text, spans or annotations from one paragraph would leak
                        // into the next.
                        subtitleText.setLength(0);
                        subtitleAttributeMap.clear();
                        textStyleStack.clear();
                        subtitleTextStyleList.clear();
                        annotationElementList.clear();
                        break;
                    case SPAN:
                        // closing a span pops its style off the stack, returning to the enclosing span's style
                        if (textStyleStack.size() > 0) {
                            final  SubtitleTextStyle subtitleTextSpanStyle = textStyleStack.pop();
                            // The end offset is inclusive. For example, with "Hi " followed by
                            // span text "you", the length is 6, so the span covers 3 to 5. An
                            // empty buffer gives 0.
                            final int endIdx = subtitleText.length() == 0 ? 0 : subtitleText.length() - 1;
                            subtitleTextSpanStyle.setEnd(endIdx);
                            subtitleTextStyleList.add(subtitleTextSpanStyle);
                        }
                        break;
                    // Recognized start tags were skipped along with their whole subtree, so only
                    // stray end tags reach this branch. End tags such as tt, body and br match no
                    // case and fall through to the bottom next().
                    case UNRECOGNIZED:
                        DLog.warnf("MALFORMED XML: END TAG: <%s> DOES NOT HAVE A START TAG AND IS NOT RECOGNIZED.", xmlPullParser.getName());
                        event = xmlPullParser.next();

                        continue;
                }
            }
            event = xmlPullParser.next();
        }

        // Elements are sorted by begin time, then end time. Collections.sort is stable, so
        // elements with equal times keep their document order.
        Collections.sort(subtitleTextElementList, new StartTimeComparator());

        // The style and region maps are handed over directly. The text element list is copied into
        // an immutable list.
        return new SubtitleCollection(
                ImmutableList.copyOf(subtitleTextElementList),
                styleElementMap,
                regionElementMap,
                textBody,
                bodyStyle,
                isForcedNarrative,
                fontSize,
                lineHeight,
                showBackground);
    }

    /**
     * On failure the exception is logged and INVALID_TIME (-1) is returned. Every caller checks
     * for this value.
     */
    private static long parseTime(final String timeStamp) {
        try {
            return DurationUtils.makeTimeInMillisFromString("HH:mm:ss.SSS", timeStamp);
        } catch (ParseException pe) {
            DLog.exceptionf(pe, "Cannot parse subtitle time %s", timeStamp);
            return INVALID_TIME;
        }
    }

    /**
     * Tracks nesting depth until the start tag's matching end tag. For <x><y/></x>: x gives 1, y
     * opens to 2, /y returns to 1, /x returns to 0. The parser is left on that end tag. Text and
     * other events inside are consumed without effect.
     */
    private void skipUnsupportedTag(final XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Parses a local file in Subtitle format
     *
     * @param subtitleFile {@link File} object containing subtitle in local file system
     * @throws XmlPullParserException
     * @throws NoSuchFieldException
     * @throws IOException
     */
    @Nonnull
    SubtitleCollection parseXmlFile(@Nonnull final File subtitleFile,
                                    final Subtitle subtitleData) throws XmlPullParserException, NoSuchFieldException, IOException {

        Preconditions.checkNotNull(subtitleFile, "subtitleFile");
        Preconditions.checkNotNull(subtitleData, "subtitleData");

        final TextElementParser textElementParser;
        final StyleElementParser styleElementParser;
        final RegionElementParser regionElementParser;

        // Only the TTMLv2 format selects the V2 helpers. Every other format uses V1.
        if (subtitleData.getFormat() == SubtitleFormat.TTMLv2) {
            textElementParser = new TextElementParserV2();
            styleElementParser = new StyleElementParserV2();
            regionElementParser = new RegionElementParserV2();
        } else {
            textElementParser = new TextElementParserV1();
            styleElementParser = new StyleElementParserV1();
            regionElementParser = new RegionElementParserV1();
        }

        return parseXmlFile(subtitleFile, subtitleData.isForcedNarrative(), textElementParser, styleElementParser, regionElementParser);
    }

    /**
     * Parses a local file in Subtitle format
     *
     * @param subtitleFile {@link File} object containing subtitle in local file system
     * @throws XmlPullParserException
     * @throws NoSuchFieldException
     * @throws IOException
     */
    @Nonnull
    @VisibleForTesting
    SubtitleCollection parseXmlFile(@Nonnull final File subtitleFile,
                                    final boolean isForcedNarrative,
                                    @Nonnull final TextElementParser textElementParser,
                                    @Nonnull final StyleElementParser styleElementParser,
                                    @Nonnull final RegionElementParser regionElementParser) throws XmlPullParserException, NoSuchFieldException, IOException {

        // Closer closes the buffered stream and the file stream in reverse registration order,
        // even when parse throws. Files are parsed with no delay and with INVALID_TIME as the
        // start time, so their element times stay absolute.
        final Closer closer = Closer.create();
        try {
            final InputStream inputStream =
                    closer.register(new BufferedInputStream(closer.register(new FileInputStream(subtitleFile))));

            return parse(inputStream, isForcedNarrative, 0, INVALID_TIME, textElementParser, styleElementParser, regionElementParser);
        } finally {
            DLog.devf("-----ENDING DOCUMENT READ-----");
            closer.close();
        }
    }

    @Nonnull
    SubtitleCollection parseXmlStream(@Nonnull final InputStream inputStream, final long delayMillis, final long startTimeMillis)
            throws XmlPullParserException, NoSuchFieldException, IOException {

        // Here the parser version comes from config, not from the subtitle format. The caller owns
        // the stream, and it is not closed in this method.
        Preconditions.checkNotNull(inputStream);

        final TextElementParser textElementParser;
        final StyleElementParser styleElementParser;
        final RegionElementParser regionElementParser;

        if (mSubtitleConfig.shouldUseTTMLV2Parser()) {
            textElementParser = new TextElementParserV2();
            styleElementParser = new StyleElementParserV2();
            regionElementParser = new RegionElementParserV2();
        } else {
            textElementParser = new TextElementParserV1();
            styleElementParser = new StyleElementParserV1();
            regionElementParser = new RegionElementParserV1();
        }

        try {
            // stream subtitles are never treated as forced narrative
            DLog.devf("SubtitleParser - parseXmlStream fragmentStartTimeMillis [%d]", startTimeMillis);
            return parse(inputStream, false, delayMillis, startTimeMillis, textElementParser, styleElementParser, regionElementParser);
        } finally {
            DLog.devf("-----ENDING DOCUMENT READ-----");
        }
    }

    /**
     * The V1 text parser differs from V2 only in the format it stamps on each element (DFXP).
     */
    @VisibleForTesting
    static class TextElementParserV1 extends TextElementParser {
        @Override
        public SubtitleFormat getFormat() {
            return SubtitleFormat.DFXP;
        }
    }

    /**
     * The V2 text parser stamps TTMLv2 on each element.
     */
    @VisibleForTesting
    static class TextElementParserV2 extends TextElementParser {
        @Override
        public SubtitleFormat getFormat() {
            return SubtitleFormat.TTMLv2;
        }
    }

    /**
     * Builds one timed text element from a paragraph's merged attributes and its collected text,
     * spans and annotations.
     */
    abstract static class TextElementParser {
        abstract SubtitleFormat getFormat();

        /**
         * Both times must be present and parse successfully, and begin must be strictly before
         * end. Equal times, as in a zero-length paragraph, are rejected.
         */
        boolean hasValidAttributes(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            final boolean beginTimeRead = attributes.get(SubtitleAttribute.BEGIN) != null;
            final boolean endTimeRead = attributes.get(SubtitleAttribute.END) != null;

            if (!beginTimeRead || !endTimeRead) {
                return false;
            }

            final long startTime = parseTime(attributes.get(SubtitleAttribute.BEGIN));
            final long endTime = parseTime(attributes.get(SubtitleAttribute.END));

            return startTime != INVALID_TIME && endTime != INVALID_TIME && startTime < endTime;
        }

        @Nonnull
        SubtitleTextElement parse(@Nonnull final Map<SubtitleAttribute, String> attributes,
                                 @Nonnull final String subtitleText,
                                 final long delayMilliseconds,
                                 final long startTimeMillis,
                                 final List<SubtitleTextStyle> subtitleTextStyle,
                                 final List<SubtitleAnnotationElement> subtitleAnnotationElements) {
            Preconditions.checkNotNull(subtitleText, "subtitleText");
            Preconditions.checkNotNull(subtitleTextStyle, "subtitleTextStyleList");

            final long beginTime = parseTime(attributes.get(SubtitleAttribute.BEGIN));
            final long endTime = parseTime(attributes.get(SubtitleAttribute.END));
            long adjustedBeginTime;
            long adjustedEndTime;

            // With a start time, the element moves to startTimeMillis + delay and keeps its
            // duration. For example, begin 5000, end 7000, start 12500 and delay 200 give begin
            // 12700 and end 14700. Without a start time both times are shifted by the delay,
            // giving 5200 and 7200.
            if (startTimeMillis != INVALID_TIME) {
                adjustedEndTime = endTime - beginTime + (startTimeMillis + delayMilliseconds);
                adjustedBeginTime = startTimeMillis + delayMilliseconds;
            } else {
                adjustedEndTime = endTime + delayMilliseconds;
                adjustedBeginTime = beginTime + delayMilliseconds;
            }

            DLog.devf("SubtitleParser - adjusted begin [%d], adjusted end [%d]", adjustedBeginTime, adjustedEndTime);

            final String region = attributes.get(SubtitleAttribute.REGION);
            final String style = attributes.get(SubtitleAttribute.STYLE);

            return SubtitleTextElement.newBuilder()
                    .setFormat(getFormat())
                    .setSubtitleText(subtitleText)
                    .setBeginTime(adjustedBeginTime)
                    .setEndTime(adjustedEndTime)
                    .setRegionId(region)
                    .setStyleId(style)
                    .setTextStyles(new ArrayList<>(subtitleTextStyle))
                    .setAnnotationElements(new ArrayList<>(subtitleAnnotationElements))
                    .build();
        }
    }

    /**
     * A V1 style needs only an ID. Origin, extent and overflow are set only when their strings are
     * valid. The alignment gravities fall back to TOP and CENTER_HORIZONTAL.
     */
    @VisibleForTesting
    static class StyleElementParserV1 implements StyleElementParser {
        public boolean hasValidAttributes(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            return attributes.get(SubtitleAttribute.ID) != null;
        }

        public @Nonnull SubtitleStyleElement parse(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            final SubtitleStyleElement.StyleElementV1.Builder builder = SubtitleStyleElement.StyleElementV1.newBuilder()
                    .setId(attributes.get(SubtitleAttribute.ID))
                    .setFontFamily(attributes.get(SubtitleAttribute.FONT_FAMILY))
                    .setFontWeight(attributes.get(SubtitleAttribute.FONT_WEIGHT))
                    .setFontStyle(attributes.get(SubtitleAttribute.FONT_STYLE))
                    .setFontSize(attributes.get(SubtitleAttribute.FONT_SIZE))
                    .setColor(attributes.get(SubtitleAttribute.COLOR));

            if (Dimension.isValid(attributes.get(SubtitleAttribute.ORIGIN))) {
                builder.setOrigin(Dimension.from(attributes.get(SubtitleAttribute.ORIGIN)));
            }

            if (Dimension.isValid(attributes.get(SubtitleAttribute.EXTENT))) {
                builder.setExtent(Dimension.from(attributes.get(SubtitleAttribute.EXTENT)));
            }

            if (Overflow.isValid(attributes.get(SubtitleAttribute.OVERFLOW))) {
                builder.setOverflow(Overflow.lookup(attributes.get(SubtitleAttribute.OVERFLOW)));
            }

            builder.setTextAlignGravity(getGravityForTextAlign(attributes));
            builder.setDisplayAlignGravity(getGravityForDisplayAlign(attributes));
            return builder.build();
        }
    }

    /**
     * A V2 style keeps raw attribute strings. Its ruby value is what getTextStyleType later reads
     * to classify span text as base or annotation.
     */
    @VisibleForTesting
    static class StyleElementParserV2 implements StyleElementParser {
        public boolean hasValidAttributes(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            return attributes.get(SubtitleAttribute.ID) != null;
        }

        public @Nonnull SubtitleStyleElement parse(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            return SubtitleStyleElement.StyleElementV2.newBuilder()
                    .setId(attributes.get(SubtitleAttribute.ID))
                    .setFontFamily(attributes.get(SubtitleAttribute.FONT_FAMILY))
                    .setFontWeight(attributes.get(SubtitleAttribute.FONT_WEIGHT))
                    .setFontStyle(attributes.get(SubtitleAttribute.FONT_STYLE))
                    .setFontSize(attributes.get(SubtitleAttribute.FONT_SIZE))
                    .setColor(attributes.get(SubtitleAttribute.COLOR))
                    .setFontShear(attributes.get(SubtitleAttribute.FONT_SHEAR))
                    .setTextCombine(attributes.get(SubtitleAttribute.TEXT_COMBINE))
                    .setTextEmphasis(attributes.get(SubtitleAttribute.TEXT_EMPHASIS))
                    .setRuby(attributes.get(SubtitleAttribute.RUBY))
                    .setRubyPosition(attributes.get(SubtitleAttribute.RUBY_POSITION))
                    .setTextAlignment(attributes.get(SubtitleAttribute.TEXT_ALIGN))
                    .build();
        }
    }

    /**
     * Checks attributes and then builds the style, so parse is called only after
     * hasValidAttributes returns true.
     */
    interface StyleElementParser {
        boolean hasValidAttributes(@Nonnull final Map<SubtitleAttribute, String> attributes);
        @Nonnull SubtitleStyleElement parse(@Nonnull final Map<SubtitleAttribute, String> attributes);
    }

    /**
     * A V1 region is accepted only when it has both an ID and a STYLE reference.
     */
    @VisibleForTesting
    static class RegionElementParserV1 implements RegionElementParser {
        public boolean hasValidAttributes(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            return attributes.get(SubtitleAttribute.ID) != null &&
                    attributes.get(SubtitleAttribute.STYLE) != null;
        }

        public @Nonnull SubtitleRegionElement parse(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            return SubtitleRegionElement.RegionElementV1.newBuilder()
                    .setId(attributes.get(SubtitleAttribute.ID))
                    .setStyleId(attributes.get(SubtitleAttribute.STYLE))
                    .build();
        }
    }

    /**
     * A V2 region needs only an ID. It stores both the computed gravities and the raw alignment,
     * position and writing-mode strings.
     */
    @VisibleForTesting
    static class RegionElementParserV2 implements RegionElementParser {
        public boolean hasValidAttributes(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            return attributes.get(SubtitleAttribute.ID) != null;
        }

        public @Nonnull SubtitleRegionElement parse(@Nonnull final Map<SubtitleAttribute, String> attributes) {
            final SubtitleRegionElement.RegionElementV2.Builder builder = SubtitleRegionElement.RegionElementV2.newBuilder()
                    .setId(attributes.get(SubtitleAttribute.ID));

            if (Dimension.isValid(attributes.get(SubtitleAttribute.ORIGIN))) {
                builder.setOrigin(Dimension.from(attributes.get(SubtitleAttribute.ORIGIN)));
            }

            if (Dimension.isValid(attributes.get(SubtitleAttribute.EXTENT))) {
                builder.setExtent(Dimension.from(attributes.get(SubtitleAttribute.EXTENT)));
            }

            if (Overflow.isValid(attributes.get(SubtitleAttribute.OVERFLOW))) {
                builder.setOverflow(Overflow.lookup(attributes.get(SubtitleAttribute.OVERFLOW)));
            }

            builder.setTextAlignGravity(getGravityForTextAlign(attributes));
            builder.setDisplayAlignGravity(getGravityForDisplayAlign(attributes));
            builder.setDisplayAlignment(attributes.get(SubtitleAttribute.DISPLAY_ALIGN));
            builder.setPosition(attributes.get(SubtitleAttribute.POSITION));
            builder.setWriteMode(attributes.get(SubtitleAttribute.WRITING_MODE));
            builder.setTextAlignment(attributes.get(SubtitleAttribute.TEXT_ALIGN));
            return builder.build();
        }
    }

    /**
     * Used like StyleElementParser: parse is called only for attribute maps that pass
     * hasValidAttributes.
     */
    interface RegionElementParser {
        boolean hasValidAttributes(@Nonnull final Map<SubtitleAttribute, String> attributes);
        @Nonnull SubtitleRegionElement parse(@Nonnull final Map<SubtitleAttribute, String> attributes);
    }

    /**
     * Orders elements ascending by begin timestamp and breaks ties by end timestamp.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "We currently don't need to serialize SubtitleTextElement, so we don't care whether the comparator is serializable or not",
                                                      value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
    private static class StartTimeComparator implements Comparator<SubtitleTextElement> {

        @Override
        public int compare(final SubtitleTextElement lhs, final SubtitleTextElement rhs) {
            // ComparisonChain stops at the first non-equal comparison, so the end time is compared
            // only when the begin times are equal.
            return ComparisonChain.start()
                    .compare(lhs.getBeginTimeStamp(), rhs.getBeginTimeStamp())
                    .compare(lhs.getEndTimeStamp(), rhs.getEndTimeStamp()).result();
        }
    }
}
