/*
 * Passes JSON answers with a client name to ServiceAssignmentJSONParser.parse and checks the map
 * it returns, keyed by weblab name. The map holds both the entries under Assignments and those
 * under InvalidWeblabs. An assignment that breaks the expected shape makes parse throw IOException
 * instead of returning a partial map.
 */
package com.amazon.weblab.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Reads the treatment assignments of the weblab service's answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServiceAssignmentJSONParserTest {
    @Test
    public void assignmentsAndInvalidWeblabsAreRead() throws Exception {
        final Map<String, ServiceAssignment> assignments = ServiceAssignmentJSONParser.parse(
                "{\"InvalidWeblabs\":{\"AV_GONE_1\":\"not found\"},"
                        + "\"Assignments\":{"
                        + "\"AV_PLAYER_1\":{\"Treatment\":\"T1\",\"AllocationVersion\":\"7\",\"MayTrigger\":true},"
                        + "\"AV_LOCKED_2\":{\"Treatment\":\"C\",\"AllocationVersion\":null,\"MayTrigger\":false}}}",
                "TestClient");

        // Three entries: the two assignments plus the one invalid weblab.
        assertEquals(3, assignments.size());
        assertEquals("T1", assignments.get("AV_PLAYER_1").getTreatment());
        assertEquals("7", assignments.get("AV_PLAYER_1").getVersion());
        assertTrue(assignments.get("AV_PLAYER_1").getMayTrigger());
        // An explicit JSON null for AllocationVersion reads as a null version. A missing key, as
        // the next test shows, fails the whole answer.
        assertNull(assignments.get("AV_LOCKED_2").getVersion());
        assertFalse(assignments.get("AV_LOCKED_2").getMayTrigger());
        // An invalid weblab has no treatment, so the client keeps its default.
        assertNull(assignments.get("AV_GONE_1").getTreatment());
    }

    @Test
    public void anAssignmentWithoutItsAllocationVersionFailsTheWholeAnswer() {
        try {
            // The only assignment lacks the AllocationVersion key, while Treatment and MayTrigger
            // are present.
            ServiceAssignmentJSONParser.parse("{\"InvalidWeblabs\":{},"
                    + "\"Assignments\":{\"AV_PLAYER_1\":{\"Treatment\":\"T1\",\"MayTrigger\":true}}}", "TestClient");
            fail("an answer missing an allocation version is refused");
        } catch (final IOException expected) {
            // expected
        }
    }
}
