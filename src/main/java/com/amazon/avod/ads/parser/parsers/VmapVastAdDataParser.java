package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vmap.VmapVastAdData;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the VMAP element {@code VASTAdData}, which embeds a VAST document.
 */
public class VmapVastAdDataParser {
    /**
     * pre-condition: parser on the VASTAdData start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to a VASTAdData element.
     * @return The embedded VAST document, null inside when there was no VAST element.
     */
    @Nonnull
    public static VmapVastAdData parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        VastDocument vastDocument = null;
        while (!ParserUtils.closingTagReached(parser, "VASTAdData")) {
            parser.nextTag();
            if (parser.getEventType() == XmlPullParser.START_TAG && "VAST".equals(parser.getName())) {
                vastDocument = VastDocumentParser.parse(parser);
            }
        }
        return new VmapVastAdData(vastDocument);
    }
}
