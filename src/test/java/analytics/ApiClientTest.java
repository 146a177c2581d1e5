/*
 * Checks that reports sent through ApiClient reach the shared test AppServer. An action report
 * must appear in the server's reports with action "2", and its data JSON must carry the screen
 * name and this device's id. A crash report must succeed and add a crash log at level "0".
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class ApiClientTest extends ServerTestCase {
    @Test
    public void actionReportIsRecorded() throws Exception {
        AppServer server = AppServer.get();
        // Only reports added after this index are searched, which skips those of earlier tests.
        int before = server.reports.size();

        ApiClient.reportAction("登录页", "from test");

        // Screens of earlier tests may still be reporting to the shared server: find this report.
        JSONObject[] report = new JSONObject[1];
        // The lambda stores the match in a one-element array, since a lambda cannot assign a local
        // variable.
        idleUntil(() -> (report[0] = reportOf(server, before, "from test")) != null);
        assertEquals("2", report[0].getString("action"));
        JSONObject data = new JSONObject(report[0].getString("data"));
        assertEquals("登录页", data.getString("action"));
        assertEquals(ApiClient.getDeviceId(), data.getString("deviceId"));
    }

    private static JSONObject reportOf(AppServer server, int from, String content) {
        // Holds the list's lock while reading, because other reports may still be added to it.
        synchronized (server.reports) {
            for (JSONObject report : server.reports.subList(from, server.reports.size())) {
                // Matches the raw JSON text, so the content must appear exactly as "content":"from
                // test", with no spaces.
                if (report.optString("data").contains("\"content\":\"" + content + "\"")) {
                    return report;
                }
            }
        }
        return null;
    }

    @Test
    public void crashLogIsRecorded() throws Exception {
        assertTrue(ApiClient.reportCrash("NullPointerException at Reader").isSuccess());

        Map<String, String> log = AppServer.get().crashLogs.get(AppServer.get().crashLogs.size() - 1);
        // Only the end of the message must match, so any prefix the client adds is allowed.
        assertTrue(log.get("msg").endsWith("NullPointerException at Reader"));
        assertEquals("0", log.get("logLevel"));
    }
}
