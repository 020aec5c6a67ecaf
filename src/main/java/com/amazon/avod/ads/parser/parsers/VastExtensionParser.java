/*
 * Reads one Extension element into a VastExtension and picks one of two shapes from its type
 * attribute. When the type matches VastExtensionType.SKIPPABLE, child SkipOffset and MinAdLength
 * elements are parsed into structured values that start from zero defaults. Otherwise the
 * element's text is kept as raw data and the structured fields stay null. The parser must sit on
 * the Extension start tag so the attributes are read before any advance.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Extension elements related to a VAST document into an object structure.
 *
 */
public class VastExtensionParser {

    /**
     * These element names are compared case-sensitively, and EXTENSION also decides when the child
     * loop and the text read stop.
     */
    private static final String EXTENSION = "Extension";
    private static final String SKIPOFFSET = "SkipOffset";
    private static final String MINADLENGTH = "MinAdLength";

    /**
     * Parses the Extension element related to a VAST document into an object structure.
     * @param parser XmlPullParser instance with the current context.
     * @return       VastExtension instance containing the parsed data.
     */
    @Nonnull
    public static VastExtension parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        String title = null;
        String type = null;

        final int attributeCount = parser.getAttributeCount();

        // type and title are checked independently, and any other attribute is ignored.
        for (int i = 0; i < attributeCount; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            
            if ("type".equals(name)) {
                type = value;
            }

            if ("title".equals(name)) {
                title = value;
            }
        }

        String data = null;
        VastExtensionSkipOffset skipOffset = null;
        VastTimeSpan minDuration = null;

        if (VastExtensionType.SKIPPABLE.equals(type)) {
            // These defaults give a skippable extension without SkipOffset or MinAdLength a zero
            // offset flagged false and a zero minimum length, instead of null.
            skipOffset = new VastExtensionSkipOffset(VastTimeSpan.getZeroTimeSpan(), false);
            minDuration = VastTimeSpan.getZeroTimeSpan();
            while (!ParserUtils.closingTagReached(parser, EXTENSION)) {


                // When nextTag lands on the Extension end tag, neither name check matches and the
                // loop condition then ends the walk.
                parser.nextTag();
                final String name = parser.getName();
                if (SKIPOFFSET.equals(name)) {
                    skipOffset = VastExtensionSkipOffsetParser.parse(parser);
                }

                if (MINADLENGTH.equals(name)) {
                    final String durationString = ParserUtils.getTextNode(parser, MINADLENGTH);
                    // An empty MinAdLength gives null text, so the zero default set above is kept.
                    if (durationString != null) {
                        minDuration = VastTimeSpan.parseXmlTime(durationString);
                    }
                }
            }
        } else {
             // getTextNode keeps only the last text event, trimmed, so nested elements affect the
             // result. For <Extension><Foo>x</Foo> followed by a newline and then </Extension>,
             // the last text is the newline, and data becomes an empty string.
             data = ParserUtils.getTextNode(parser, EXTENSION);
        }

        // The skippable shape passes null data. The other shape passes null for both minDuration
        // and skipOffset.
        final VastExtension vastExtension =
                new VastExtension(type, data, minDuration, skipOffset, title);

        return vastExtension;
    }
}
