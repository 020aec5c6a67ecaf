package com.amazon.atvbookmarking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import java.util.Date;

/**
 * Reads a bookmark document through the generated model parser on the token stream.
 */
public class TitleBookmarkParserTest {
    private static final String DOCUMENT = "{"
            + "\"titleId\":\"amzn1.dv.gti.0001\","
            + "\"timecodeSec\":\"ninety\","
            + "\"extra\":{\"titleId\":\"nested-title\",\"list\":[1,2,{\"titleId\":\"deeper\"}]},"
            + "\"updateTime\":1700000000,"
            + "\"asin\":\"B00TESTASIN\""
            + "}";

    @Test
    public void parsesFieldsAndSkipsFieldThatBreaksContract() throws Exception {
        try (JsonParser jp = JacksonJsonFactoryCache.JSON_FACTORY.createParser(DOCUMENT)) {
            jp.nextToken();
            final TitleBookmark bookmark = new TitleBookmark.Parser(JacksonCache.OBJECT_MAPPER).parse(jp);

            // The nested object under an unknown key is skipped whole: its titleId does not win.
            assertEquals("amzn1.dv.gti.0001", bookmark.titleId.get());
            // A string where a long is due breaks the contract; the field is dropped, the rest read.
            assertFalse(bookmark.timecodeSec.isPresent());
            assertEquals(new Date(1700000000L * 1000), bookmark.updateTime.get());
            assertEquals("B00TESTASIN", bookmark.asin.get());
        }
    }
}
