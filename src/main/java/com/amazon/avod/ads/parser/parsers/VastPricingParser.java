package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastPricing;
import com.amazon.avod.ads.parser.vast.VastPricing.VastPricingModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Currency;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Pricing element defined in the VAST specification. It has 2 attributes, which
 * control the semantic meaning of the element's contents: model and currency.
 */
public class VastPricingParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() ==
     * "Pricing".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() ==
     * "Pricing".
     * 
     * @param parser An XmlPullParser that is pointing towards a Pricing element.
     * @return A VastPricing object which was created from the parser input.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if parser is null.
     */
    @Nonnull
    public static VastPricing parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        VastPricingModel pricingModel = null;
        Currency currency = null;
        // Only the model and currency attributes are kept; either stays null when absent.
        final int numAttrs = parser.getAttributeCount();
        for (int i = 0; i < numAttrs; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("model")) {
                pricingModel = ParserUtils.enumValueOf(VastPricingModel.class, attrValue);
            } else if (attrName.equals("currency")) {
                currency = ParserUtils.parseCurrency(attrValue);
            }
        }

        // Skip the element's contents up to the closing Pricing tag.
        while (!ParserUtils.closingTagReached(parser, "Pricing")) {
            // next() is used rather than nextTag() because Pricing holds text, and nextTag()
            // throws on non-whitespace text. The price text itself is discarded.
            parser.next();
        }

        return new VastPricing(pricingModel, currency);
    }
}
