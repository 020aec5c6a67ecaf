/*
 * Builds one VastInlineNonLinear from a NonLinear element in two passes over the same start tag.
 * First it reads the element's attributes into locals. Then it steps through child tags with
 * nextTag until ParserUtils.closingTagReached sees the closing NonLinear tag, handing each known
 * child to its own parser. Unknown attributes and child tags are ignored. Each child parser must
 * leave the cursor on its own end tag, so that the loop's next nextTag moves on to the following
 * sibling.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinear;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastInlineNonLinearParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG, and parser.getName() ==
     * "NonLinear".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG, and parser.getName() ==
     * "NonLinear".
     * 
     * @param parser An XmlPullParser that is pointing towards a NonLinear element.
     * @return A VastInlineNonLinear object which was created from the parser input.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if the parser is null.
     */
    @Nonnull
    public static VastInlineNonLinear parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        // Attribute defaults: a missing id or apiFramework stays null, missing sizes stay 0, and
        // the Boolean flags stay null so that absent can be told apart from false. For example,
        // width="300" height="50" with no expanded sizes yields 300, 50, 0, 0.
        String id = null;
        int width = 0;
        int height = 0;
        int expandedWidth = 0;
        int expandedHeight = 0;
        Boolean scalable = null;
        Boolean maintainAspectRatio = null;
        VastTimeSpan minSuggestedDuration = null;
        String apiFramework = null;

        // Attributes must be read now, while the parser is still on the NonLinear start tag; after
        // the first nextTag the attribute calls refer to a child element.
        final int numAttrs = parser.getAttributeCount();
        for (int i = 0; i < numAttrs; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);
            if (attrName.equals("id")) {
                id = attrValue;
            } else if (attrName.equals("width")) {
                width = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("height")) {
                height = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("expandedWidth")) {
                expandedWidth = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("expandedHeight")) {
                expandedHeight = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("scalable")) {
                scalable = ParserUtils.parseBoolean(attrValue);
            } else if (attrName.equals("maintainAspectRatio")) {
                maintainAspectRatio = ParserUtils.parseBoolean(attrValue);
            } else if (attrName.equals("minSuggestedDuration")) {
                minSuggestedDuration = VastTimeSpan.parseXmlTime(attrValue);
            } else if (attrName.equals("apiFramework")) {
                apiFramework = attrValue;
            }
        }

        // Each single-valued child overwrites the previous one, so when several resource elements
        // of any of the three kinds are present, the last one in document order wins.
        // trackingEvents likewise keeps only the last TrackingEvents list and stays null if there
        // is none.
        VastResource resource = null;
        VastAdParameters adParameters = null;
        URI clickThroughUri = null;
        List<URI> clickTrackingUris = null;
        List<VastTracking> trackingEvents = null;

        // Collects every NonLinearClickTracking URI in document order; unlike the single
        // click-through URI, repeats accumulate here.
        final ImmutableList.Builder<URI> uriListBuilder = ImmutableList.builder();

        while (!ParserUtils.closingTagReached(parser, "NonLinear")) {
            parser.nextTag();

            final String tagName = parser.getName();
            if (tagName.equals("StaticResource")) {
                resource = VastResourceStaticParser.parse(parser);
            } else if (tagName.equals("IFrameResource")) {
                resource = VastResourceIFrameParser.parse(parser);
            } else if (tagName.equals("HTMLResource")) {
                resource = VastResourceHTMLParser.parse(parser);
            } else if (tagName.equals("AdParameters")) {
                adParameters = VastAdParametersParser.parse(parser);
            } else if (tagName.equals("NonLinearClickThrough")) {
                clickThroughUri = ParserUtils.parseUri(parser, tagName);
            } else if (tagName.equals("NonLinearClickTracking")) {
                uriListBuilder.add(ParserUtils.parseUri(parser, tagName));
            } else if (tagName.equals("TrackingEvents")) {
                trackingEvents = VastTrackingEventsParser.parse(parser);
            }
        }

        // Built after the loop, so an element with no NonLinearClickTracking children yields an
        // empty list rather than null.
        clickTrackingUris = uriListBuilder.build();

        return new VastInlineNonLinear(id, width, height, expandedWidth, expandedHeight,
                scalable, maintainAspectRatio, minSuggestedDuration, apiFramework,
                clickTrackingUris, trackingEvents, resource, clickThroughUri, adParameters);
    }
}
