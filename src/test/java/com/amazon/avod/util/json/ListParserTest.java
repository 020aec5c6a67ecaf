package com.amazon.avod.util.json;

import static org.junit.Assert.assertEquals;

import com.amazon.atvplaybackdevice.types.Codec;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * A list of named enums read from a token stream: entries that break the contract are dropped.
 */
public class ListParserTest {
    @Test
    public void dropsEntriesThatBreakContract() throws Exception {
        final ListParser<Codec> parser = ListParser.newParser(EnumParser.newParser(Codec.class));
        try (JsonParser jp = JacksonJsonFactoryCache.JSON_FACTORY.createParser("[\"H264\",\"VP9X\",7,null,\"H265\"]")) {
            jp.nextToken();
            final ImmutableList<Codec> codecs = parser.parse(jp);

            assertEquals(ImmutableList.of(Codec.H264, Codec.H265), codecs);
            // The parser stops on the list's last token.
            assertEquals(JsonToken.END_ARRAY, jp.getCurrentToken());
        }
    }
}
