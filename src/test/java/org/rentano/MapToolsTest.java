/*
 * Checks that MapTools.strToObj parses both JSON and Map.toString-style text: JSON keeps numbers
 * as numbers, map text gives strings, and plain text, a bare number or an unclosed brace give
 * null.
 */
package org.rentano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.rentano.utils.MapTools;

class MapToolsTest {
    @Test
    void strToObjReadsJsonAndMapTextOnly() {
        assertEquals(Map.of("a", 1, "b", List.of(2)), MapTools.strToObj("{\"a\":1,\"b\":[2]}"));
        assertEquals(Map.of("a", "1", "b", Map.of("c", "x y"), "d", List.of("2", "3")), MapTools.strToObj("{a=1, b={c=x y}, d=[2, 3]}"));
        assertNull(MapTools.strToObj("plain text"));
        assertNull(MapTools.strToObj("12"));
        assertNull(MapTools.strToObj("{a=1"));
    }
}
