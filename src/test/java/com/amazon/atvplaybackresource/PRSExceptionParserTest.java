/*
 * Parses playback resources errors with PRSException.Parser, which picks a subclass from the
 * document's type field; a type name it does not know ends in a JsonContractException.
 */
package com.amazon.atvplaybackresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

/**
 * Reads a playback resources error, whose concrete type the polymorphic parser picks by its type
 * field.
 */
public class PRSExceptionParserTest {
    /**
     * Moves to the first token, START_OBJECT, before handing the parser over; try-with-resources
     * closes it even when parsing throws.
     */
    private static PRSException parse(final String document) throws Exception {
        try (JsonParser jp = JacksonJsonFactoryCache.JSON_FACTORY.createParser(document)) {
            jp.nextToken();
            return new PRSException.Parser(JacksonCache.OBJECT_MAPPER).parse(jp);
        }
    }

    @Test
    public void picksSubtypeByTypeField() throws Exception {
        final PRSException error = parse("{\"type\":\"PRSDependencyException\",\"errorCode\":\"PRS.Dependency\","
                + "\"message\":\"License service unavailable\",\"downstreamReason\":\"Timeout\"}");

        assertTrue(error instanceof PRSDependencyException);
        assertEquals("PRS.Dependency", error.errorCode.get());
        // Both fields are read off the PRSException reference, yet the values come from the
        // PRSDependencyException document.
        assertEquals("Timeout", error.downstreamReason.get());
    }

    @Test(expected = JsonContractException.class)
    public void unknownTypeBreaksContract() throws Exception {
        // The errorCode is well formed, so the unknown type name alone makes the parse fail.
        parse("{\"type\":\"PRSNoSuchException\",\"errorCode\":\"PRS.Unknown\"}");
    }
}
