package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class JsonOptUtilsTest {
    @Test
    public void bookConfigReadsStoredValuesAndDefaultsForAbsentKeys() throws Exception {
        JSONObject config = new JSONObject("{\"3\":\"12\",\"8\":30,\"1\":\"0\"}");
        assertEquals(12, JsonOptUtils.optInt(config, "3"));
        assertEquals(0, JsonOptUtils.optInt(config, "4"));
        assertEquals(30, JsonOptUtils.optIntOr(config, "8", 40));
        assertEquals(3, JsonOptUtils.optIntOr(config, "a", 3));
        assertEquals("0", JsonOptUtils.optString(config, "1"));
        assertNull(JsonOptUtils.optString(config, "11"));
        assertEquals(7L, JsonOptUtils.optLongOr(config, "t", 7L));
    }
}
