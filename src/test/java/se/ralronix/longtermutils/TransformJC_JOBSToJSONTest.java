/*
 * Checks how TransformJC_JOBSToJSON.transform turns a grid:job XML string into a JSON object. The
 * transform helper wraps the given inner elements in a grid:job carrying type pbs and id 42, so
 * every result also holds "manager" and "id" taken from those attributes.
 */
package se.ralronix.longtermutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class TransformJC_JOBSToJSONTest {
    static JsonObject transform(String inner) {
        return JsonParser.parseString(TransformJC_JOBSToJSON.transform(
                "<grid:job xmlns:grid=\"urn:grid\" type=\"pbs\" id=\"42\">" + inner + "</grid:job>")).getAsJsonObject();
    }

    static long executionTime(String attributes) {
        // The element text "unknown" forces the value to come from the attributes.
        return transform("<grid:execution-time " + attributes + ">unknown</grid:execution-time>").get("execution-time").getAsLong();
    }

    @Test
    void gridElementsLandUnderTheirJsonNames() {
        JsonObject job = transform("<grid:queue>q</grid:queue><grid:account>acc</grid:account><grid:execution-host>h</grid:execution-host>"
                + "<grid:name>n</grid:name><grid:swap-usage>3</grid:swap-usage><grid:memory-usage>4</grid:memory-usage>"
                + "<grid:total-cpu-usage>5s</grid:total-cpu-usage><grid:status>Running</grid:status><grid:owner>o</grid:owner>"
                + "<grid:execution-time>2021-01-05T14:03:09</grid:execution-time>");
        // Swap and memory usage become numbers while total-cpu-usage stays the string "5s".
        // 1609855389 is 2021-01-05T14:03:09 in UTC seconds: 1609459200 for January 1, plus 4 days
        // (345600), plus 14h3m9s (50589).
        assertEquals(JsonParser.parseString("{\"queue\":\"q\",\"account\":\"acc\",\"execution-host\":\"h\",\"name\":\"n\",\"manager\":\"pbs\","
                + "\"swap-usage\":3,\"memory-usage\":4,\"total-cpu-usage\":\"5s\",\"status\":\"Running\",\"execution-time\":1609855389,"
                + "\"owner\":\"o\",\"id\":\"42\"}"), job);
    }

    @Test
    void executionTimeFallsBackToAttributesReadAsUtc() {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // A German locale and the Stockholm zone mean the same 1609855389 proves "Jan" is parsed
        // regardless of the default locale. It also proves the time is read as UTC: Stockholm
        // local time would give 1609851789.
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            assertEquals(1609855389, executionTime("month=\"Jan\" day=\"5\" hour=\"14\" minute=\"03\" second=\"09\" year=\"2021\""));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
        // All-N/A attributes map to 0.
        assertEquals(0, executionTime("month=\"N/A\" day=\"N/A\" hour=\"N/A\" minute=\"N/A\" second=\"N/A\" year=\"N/A\""));
        assertThrows(RuntimeException.class, () -> executionTime("month=\"Foo\" day=\"5\""));
    }
}
