package app.log;

import java.util.Map;

public abstract class HttpUtils {

    public static HttpClient httpClient = new HttpClient();


    public static Response get(String url) {
        Request request = new Request();
        request.setUrl(url).setMethod(RequestMethod.METHOD_GET);
        return httpClient.execute(request);
        
    }
    
    public static Response post(String url, Map map) {
        Request request = new Request();
        if (map != null && !map.isEmpty()) {
            RequestParams requestParams = new RequestParams();
            for (Object o : map.entrySet()) {
                Map.Entry kvEntry = (Map.Entry) o;
                requestParams.addFormField((String) kvEntry.getKey(), kvEntry.getValue() != null ? kvEntry.getValue().toString() : "");
            }
            request.setParams(requestParams);
        }
        request.setUrl(url).setMethod(RequestMethod.METHOD_POST);
        return httpClient.execute(request);
    }
    
}
