/*
 * Parses two parental-controls models: SetIntlPinRequest from a Jackson tree, and
 * PinNotSetException from a streaming parser placed inside a larger document, checking where that
 * parser is left.
 */
package com.amazon.atv.parentalcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.json.JacksonCache;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.junit.Test;

/**
 * Reads parental-controls PIN models through the generated model parsers.
 */
public class SetIntlPinRequestParserTest {
    @Test
    public void parsesSettingAndSkipsNullForPrimitiveField() throws Exception {
        final String document = "{\"pin\":\"2468\",\"usages\":{\"purchase\":true,\"parentalControls\":null}}";

        final SetIntlPinRequest request = new SetIntlPinRequest.Parser(JacksonCache.OBJECT_MAPPER)
                .parse(JacksonCache.OBJECT_MAPPER.readTree(document));

        assertEquals("2468", request.pin.get());
        assertTrue(request.usages.get().purchase);
        // null can't be held by the primitive field: the contract error is skipped and the field
        // keeps its default.
        assertFalse(request.usages.get().parentalControls);
    }

    @Test
    public void streamingParseOfPinNotSetLeavesParserOnItsClosingBrace() throws Exception {
        final JsonParser parser = JacksonCache.OBJECT_MAPPER.getFactory()
                .createParser("{\"error\":{\"inner\":1},\"next\":2}");
        // These three calls move past the outer START_OBJECT and the FIELD_NAME "error" onto the
        // START_OBJECT of its value, where the model parser begins.
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();

        new PinNotSetException.Parser(JacksonCache.OBJECT_MAPPER).parse(parser);

        // The model parser consumed the error object, its inner field included, and stopped on
        // that object's closing brace, so the caller's next token is the following field.
        assertEquals(JsonToken.END_OBJECT, parser.getCurrentToken());
        assertEquals(JsonToken.FIELD_NAME, parser.nextToken());
        assertEquals("next", parser.getCurrentName());
    }
}
