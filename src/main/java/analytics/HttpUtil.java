/*
 * Builds GET and POST requests for the app.log HttpClient from a URL and an optional parameter
 * map, and adds the signed-in user's token header. Each request runs on one shared static client,
 * and the resulting HttpResponse is returned to the caller.
 */
package analytics;

import java.util.Map;

import account.UserManager;
import app.log.HttpClient;
import app.log.Request;
import app.log.RequestMethod;
import app.log.RequestParams;
import app.note.StringUtils;

public abstract class HttpUtil {

    public static HttpClient httpClient = new HttpClient();


    public static HttpResponse get(String url) {
        return getWithParams(url, null);
    }

    /**
     * HttpClient URL-encodes the query keys and values.
     */
    public static HttpResponse getWithParams(String url, Map map) {
        Request request = new Request();
        // For GET, map entries become query parameters, not form fields.
        RequestParams requestParams = withToken(new RequestParams());
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry kvEntry = (Map.Entry) o;
                requestParams.getQueryParams().put(kvEntry.getKey(), kvEntry.getValue());
            }
        }
        request.setParams(requestParams);
        request.setUrl(url).setMethod(RequestMethod.METHOD_GET);
        return httpClient.execute(request);
    }
    
    public static HttpResponse postWithParams(String url, Map map) {
        Request request = new Request();
        RequestParams requestParams = withToken(new RequestParams());
        // A null value is sent as an empty form field. Each key is cast to String, so a non-String
        // key throws ClassCastException.
        if (map != null && !map.isEmpty()) {
            for (Object o : map.entrySet()) {
                Map.Entry kvEntry = (Map.Entry) o;
                requestParams.addFormField((String) kvEntry.getKey(), kvEntry.getValue() != null ? kvEntry.getValue().toString() : "");
            }
        }
        request.setParams(requestParams);
        request.setUrl(url).setMethod(RequestMethod.METHOD_POST);
        return httpClient.execute(request);
    }

    /**
     * The signed-in user's token goes in the "token" header, as on the app's OkHttp calls.
     */
    public static RequestParams withToken(RequestParams requestParams) {
        // The token is read fresh for every request, so signing in or out takes effect on the next
        // call. An empty token adds no header.
        String token = UserManager.getInstance().getToken();
        if (StringUtils.isNotEmpty(token)) {
            requestParams.getHeaders().put("token", token);
        }
        return requestParams;
    }
}
