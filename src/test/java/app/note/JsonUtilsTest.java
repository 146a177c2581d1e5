/*
 * Checks the JsonUtils getters on one JSON object, for keys that are present and keys that are
 * not.
 */
package app.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilsTest {
    @Test
    public void absentKeysFallBackAndPresentOnesAreCoerced() throws Exception {
        JSONObject data = new JSONObject("{\"points\":\"120\",\"scale\":1.5,\"timeExpire\":\"2026-01-02\"}");
        // The string "120" is read as the int 120.
        assertEquals(120, JsonUtils.getInt(data, "points"));
        // An absent int gives 0 and an absent string gives null. The OrDefault getters return
        // their default only when the key is absent.
        assertEquals(0, JsonUtils.getInt(data, "payCount"));
        assertEquals(40, JsonUtils.getIntOrDefault(data, "size", 40));
        assertEquals(1.5f, JsonUtils.getFloatOrDefault(data, "scale", 2f), 0f);
        assertEquals("2026-01-02", JsonUtils.getString(data, "timeExpire"));
        assertNull(JsonUtils.getString(data, "mobilePhoneNumber"));
    }
}
