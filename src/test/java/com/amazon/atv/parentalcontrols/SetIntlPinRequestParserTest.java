package com.amazon.atv.parentalcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.json.JacksonCache;

import org.junit.Test;

/**
 * Reads a parental-controls PIN setting through the generated model parser on a JSON tree.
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
}
