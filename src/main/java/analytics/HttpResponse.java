/*
 * Wraps one HTTP reply whose status, headers, URL, request and raw body stream are filled in
 * through the setters. The body is read lazily and only once. getBodyText() decodes the stream as
 * UTF-8 and caches the text, so later calls and getJson() reuse it instead of reading a drained
 * stream.
 */
package analytics;

import app.log.RequestParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

    public InputStream inputStream;

    public Map headers;

    public int statusCode;

    public URL url;

    public RequestParams request;

    public int contentLength;
    
    public String bodyText = null;

    
    public String getBodyText() {
        if(bodyText == null) {
            // Null marks "not read yet". An empty string from a failed read is cached too, so the
            // read is not retried.
            bodyText = readBody(this);
        }
        return bodyText;
    }
    
    public final String readBody(HttpResponse response) {
        String result = "";
        StringBuilder sb = new StringBuilder();
        // Lines are re-joined with "\n", so a body of "a\r\nb" becomes "a\nb\n", ending in a
        // newline. Try-with-resources closes the stream afterwards.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getInputStream(), "utf-8"))) {
            String inputLine = null;
            while((inputLine = reader.readLine()) != null) {
                sb.append(inputLine).append("\n");
            }
            
            result = sb.toString();
        } catch(Exception e) {
            e.printStackTrace();
            // Any read or decode error yields an empty body rather than throwing.
            result = "";
        }
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public JSONObject getJson() throws JSONException {
        // An empty body, for example from a failed read, makes this throw a JSONException.
        return new JSONObject(this.getBodyText());
    }

    public JSONObject toJson() throws JSONException {
        return getJson();
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setRequest(RequestParams params) {
        this.request = params;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

}
