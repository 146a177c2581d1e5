/*
 * Describes one call for HttpClient: a method code, either a complete url or a baseUrl plus path,
 * optional RequestParams and an optional Referer. Setters return the same instance so calls can be
 * chained.
 */
package app.log;

public class Request {

    /**
     * HttpClient compares this by reference with the RequestMethod constants.
     */
    public Integer method;

    public String url;

    public String path;

    public RequestParams params;

    public String referer;

    public String baseUrl;

    /**
     * A set url wins. Otherwise baseUrl and path are concatenated; for example "base" and "/x"
     * give "base/x".
     */
    public String getFullUrl() {
        if (url == null) {
            return getBaseUrl() + getPath();
        }
        return url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Integer getMethod() {
        return method;
    }

    public RequestParams getParams() {
        return params;
    }

    public String getPath() {
        return path;
    }

    public String getReferer() {
        return referer;
    }

    public Request setMethod(Integer method) {
        this.method = method;
        return this;
    }

    public Request setParams(RequestParams params) {
        this.params = params;
        return this;
    }

    public Request setUrl(String url) {
        this.url = url;
        return this;
    }
}
