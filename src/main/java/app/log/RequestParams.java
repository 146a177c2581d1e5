/*
 * Holds headers, query parameters, form fields, files and a raw body for one request. HttpClient
 * reads them to build the URL, the request headers and the POST body.
 */
package app.log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 封装请求的参数数据
 */
public class RequestParams {

    public Map headers;
    /**
     * post body
     */
    public String body;
    /**
     * url 参数
     */
    public Map queryParams;

    /**
     * 上传的文件
     */
    public Map files;

    /**
     * 表单数据
     */
    public Map formFields;

    {
        // All four maps start empty, so the getters return non-null until a public field is
        // reassigned. LinkedHashMap keeps insertion order, so query strings and form bodies list
        // entries as they were added.
        queryParams = new LinkedHashMap();
        headers = new LinkedHashMap();
        files = new LinkedHashMap();
        formFields = new LinkedHashMap();
    }

    public Map getFiles() {
        return files;
    }

    public Map getFormFields() {
        return formFields;
    }

    public Map getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public Map getQueryParams() {
        return queryParams;
    }

    /**
     * Reusing a name replaces its value. A null value stays in the map but is skipped when
     * HttpClient builds the body.
     */
    public void addFormField(String name, String value) {
        formFields.put(name, value);
    }
}
