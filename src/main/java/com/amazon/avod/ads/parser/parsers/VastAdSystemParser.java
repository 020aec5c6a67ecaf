package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdSystem;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the VAST element {@code AdSystem}: the ad server's name, with its version as attribute.
 */
public class VastAdSystemParser {
    /**
     * pre-condition: parser on the AdSystem start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to an AdSystem element.
     * @return The ad system; either value is null when absent.
     */
    @Nonnull
    public static VastAdSystem parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final String version = parser.getAttributeValue(null, "version");
        final String adServer = ParserUtils.getTextNode(parser, "AdSystem");
        return new VastAdSystem(version, adServer);
    }
}
