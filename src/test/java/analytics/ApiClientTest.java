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
        int before = server.reports.size();

        ApiClient.reportAction("登录页", "from test");

        idleUntil(() -> server.reports.size() > before);
        JSONObject report = server.reports.get(server.reports.size() - 1);
        assertEquals("2", report.getString("action"));
        JSONObject data = new JSONObject(report.getString("data"));
        assertEquals("登录页", data.getString("action"));
        assertEquals(ApiClient.getDeviceId(), data.getString("deviceId"));
    }

    @Test
    public void crashLogIsRecorded() throws Exception {
        assertTrue(ApiClient.reportCrash("NullPointerException at Reader").isSuccess());

        Map<String, String> log = AppServer.get().crashLogs.get(AppServer.get().crashLogs.size() - 1);
        assertTrue(log.get("msg").endsWith("NullPointerException at Reader"));
        assertEquals("0", log.get("logLevel"));
    }
}
