package com.amazon.avod.ads.parser.parsers;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.util.Currency;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility methods for parsing VAST XML documents.
 */
class ParserUtils {
    /**
     * Checks whether the closing tag of an XML element has been reached.
     * @param parser XmlPullParser instance with the current context.
     * @param tag    Name of the tag to check for.
     * @return       True if closing tag is reached. False otherwise.
     */
    static boolean closingTagReached(@Nonnull XmlPullParser parser, @Nonnull String tag)
            throws XmlPullParserException, IOException {
        // Both checks allow null elsewhere, so the && keeps equals from running unless the event
        // is END_TAG, where the parser reports a name; on TEXT and most other events getName can
        // return null.
        Preconditions.checkNotNull(parser, "parser");
        Preconditions.checkNotNull(tag, "tag");

        final int eventType = parser.getEventType();
        final String tagName = parser.getName();
        // A closing tag with a different name, such as a nested child's, does not count, so
        // callers' loops keep going past it.
        boolean closingTagReached = (eventType == XmlPullParser.END_TAG && tagName.equals(tag));

        return closingTagReached;
    }

    /**
     * Helper method to safely get the value of an enum.
     * @param enumType Type of the enum.
     * @param name Name of the enum element.
     * @return         Enum element.
     */
    static <T extends Enum<T>> T enumValueOf(Class<T> enumType, @Nonnull String name)
            throws XmlPullParserException {
        Preconditions.checkNotNull(name, "name");

        try {
            // Matching is exact and case-sensitive against the constant names, so a value that
            // differs only in letter case is rejected.
            final T enumValue = Enum.valueOf(enumType, name);
            return enumValue;
        } catch (final IllegalArgumentException e) {
            // Rethrowing as XmlPullParserException lets an unknown value fail the parse like any
            // other malformed input.
            throw new XmlPullParserException("Error while parsing enum value: " + name);
        }        
    }

    /**
     * Gets the value of the text node contained in an XML tag.
     * @param parser   XmlPullParser instance with the current context.
     * @param endTag   Name of the tag to check for (in order to know when to stop).
     * @return         Value of the contained text node.
     */
    @Nullable
    static String getTextNode(@Nonnull XmlPullParser parser, @Nonnull String endTag)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        Preconditions.checkNotNull(endTag, "endTag");

        String text = null;

        // Starts on the element's start tag and uses next() rather than nextTag() so text events
        // are seen. Returns with the parser on the matching end tag; an element with no text
        // yields null, and whitespace-only text yields an empty string.
        while (!closingTagReached(parser, endTag)) {
            // Only text events update the result; the last text found wins.
            parser.next();
            if (parser.getEventType() == XmlPullParser.TEXT) {
               text = parser.getText().trim();
            }
        }

        return text;
    }

    /**
     * Parses a String to a Boolean value.
     * @param val String to parse.
     * @return    Value of the Boolean contained in the String.
     */
    static boolean parseBoolean(@Nonnull String val) throws XmlPullParserException {
        Preconditions.checkNotNull(val, "val");

        // Only "true" or "false" in any letter case pass; Boolean.parseBoolean alone would turn
        // "1", "yes" or an empty string into false instead of failing.
        if (!(val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))) {
            throw new XmlPullParserException("Error while parsing Boolean value: " + val);
        }

        return Boolean.parseBoolean(val);
    }
    
    /**
     * Parses a String to a Currency object.
     * @param val String to parse.
     * @return    Value of the Currency contained in the String.
     */
    static Currency parseCurrency(@Nonnull String val) throws XmlPullParserException {
        Preconditions.checkNotNull(val, "val");

        try {
            // Expects an ISO 4217 code such as "USD"; lowercase or unknown codes throw
            // IllegalArgumentException, which becomes a parse error.
            final Currency currency = Currency.getInstance(val);
            return currency;
        } catch (final IllegalArgumentException e) {
            throw new XmlPullParserException("Error while parsing Currency value: " + val);
        }
    }

    /**
     * Parses a String to an Integer value.
     * @param val String to parse.
     * @return    Value of the integer contained in the String.
     */
    static int parseInt(@Nonnull String val) throws XmlPullParserException {
        Preconditions.checkNotNull(val, "val");

        try {
            // Accepts decimal digits with an optional sign only; "1.5", surrounding spaces or a
            // value above 2147483647 fail the parse.
            final int intVal = Integer.parseInt(val);
            return intVal;
        } catch (final NumberFormatException e) {
            throw new XmlPullParserException("Error while parsing Integer value: " + val);
        }
    }

    /**
     * Parses an Uri, which should be contained in the element with the name
     * specified by enclosingElement.
     * @param parser            XmlPullParser instance with the current context.
     * @param enclosingElement  Name of the element enclosing the Uri.
     * @return                  URI provided in the VAST document.
     */
    @Nullable
    static URI parseUri(@Nonnull XmlPullParser parser, @Nonnull String enclosingElement)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        Preconditions.checkNotNull(enclosingElement, "endTag");
        
        // An element without text yields an empty URI instead of failing the parse.
        final String uri = getTextNode(parser, enclosingElement) ;
        try {

            if (uri == null) {
                return URI.create("");
            } else {
                return URI.create(uri);
            }

        } catch (final IllegalArgumentException e) {
            // Text that is not a valid URI, such as one containing a space, becomes a parse error
            // carrying the raw text.
            throw new XmlPullParserException("Error while parsing URI string: " + uri);
        }

    }

}
