/*
 * Sends one HTTP GET or POST through HttpURLConnection and wraps the result in an HttpResponse.
 * execute resolves the URL and, for GET, appends the encoded query parameters. It then opens the
 * connection and lets configureConnection set headers, method and Content-Type. For POST it writes
 * the bytes from buildBody, and finally reads status, headers and the response stream. buildBody
 * writes form fields, multipart file parts or a raw string body, and guessFileContentType sniffs a
 * MIME type for each file part. Any Exception ends in a 500 response carrying the message, so
 * callers get an HttpResponse instead of an exception.
 */
package app.log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import analytics.HttpResponse;
import analytics.ServerUrls;
import app.note.StringUtils;

public class HttpClient {

    // multipart/form-data boundary
    public String boundary = "---------------------------123821742118716";

    /**
     * The response stream is handed back open on the live connection, for the caller to read.
     * Failures while building the URL, connecting or writing land in the catch below rather than
     * propagating.
     */
    public HttpResponse execute(Request request) {
        // The full URL from the Request passes through ServerUrls.resolve before any query string
        // is appended.
        String url = ServerUrls.resolve(request.getFullUrl());
        HttpResponse ret = new HttpResponse();
        try {
            RequestParams requestParams = request.getParams();
            // Query parameters are appended only for GET; POST ignores them. Example: {q: "a b",
            // n: null} becomes "?q=a+b&n=", because URLEncoder turns a space into '+' and a null
            // value is written as an empty string.
            if (RequestMethod.METHOD_GET == request.getMethod() && (requestParams != null && !requestParams.getQueryParams().isEmpty())) {
                List keyValues = new ArrayList();
                for(Object o : request.getParams().getQueryParams().entrySet()) {
                    Map.Entry kvEntry = (Map.Entry) o;
                    keyValues.add(URLEncoder.encode((String) kvEntry.getKey(), "UTF-8") + "=" + (kvEntry.getValue() == null ? "" : URLEncoder.encode(kvEntry.getValue().toString(), "UTF-8")));
                }
                url = url + "?" + StringUtils.join(keyValues, "&");
            }
            URL urlItem = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlItem.openConnection();
            // Both timeouts are 60 seconds, expressed in milliseconds.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx status and its headers reach the caller instead
            // of the target page.
            connection.setInstanceFollowRedirects(false);
            // Must run before getOutputStream or connect, because HttpURLConnection rejects new
            // request properties or a new method once it is connected.
            configureConnection(connection, request, requestParams, url);
            // The body is written only for POST, and only when buildBody produced bytes.
            // getOutputStream connects implicitly. With null params, buildBody throws
            // NullPointerException, which the catch turns into a 500.
            if (RequestMethod.METHOD_POST == request.getMethod()) {
                byte[] data = buildBody(requestParams);
                if (data != null && data.length > 0) {
                    OutputStream os = connection.getOutputStream();
                    os.write(data);
                    os.flush();
                    os.close();
                }
            }
            // For GET this opens the connection; after a POST body was written it has no further
            // effect.
            connection.connect();
            ret.setHeaders(connection.getHeaderFields());
            int statusCode = connection.getResponseCode();
            ret.setStatusCode(statusCode);
            ret.setUrl(connection.getURL());
            // getInputStream throws for status 400 and above, so the error stream is used instead.
            // When the server sent no error body that stream is null, and an empty stream is
            // substituted so the caller never sees null.
            InputStream errorStream = statusCode >= 400 ? connection.getErrorStream() : null;
            ret.setInputStream(statusCode >= 400 ? (errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])) : connection.getInputStream());
            ret.setContentLength(connection.getContentLength());
            // The stored value is the RequestParams, not the whole Request.
            ret.setRequest(requestParams);
            
        } catch (Exception ignored) {
            ignored.printStackTrace();
            // String.valueOf turns a null message into the text "null", so the body is never null.
            ret.setStatusCode(500);
            ret.setInputStream(new ByteArrayInputStream(String.valueOf(ignored.getMessage()).getBytes()));
        }
        return ret;
    }

    /**
     * Steps run in a fixed order: caller headers, then Referer, then method and Content-Type. A
     * Referer or Content-Type passed in the headers map is therefore replaced by the later
     * setRequestProperty calls. A ProtocolException from setRequestMethod is only printed.
     */
    public final void configureConnection(HttpURLConnection connection, Request request, RequestParams requestParams, String url) {
        try {
            if (requestParams != null) {
                if (requestParams.getHeaders() != null) {
                    for (Object o : requestParams.getHeaders().entrySet()) {
                        Map.Entry kvEntry = (Map.Entry) o;
                        connection.setRequestProperty((String) kvEntry.getKey(), (String) kvEntry.getValue());
                    }
                }
            }
            
            if (StringUtils.isNotEmpty(request.getReferer())) {
                connection.setRequestProperty("Referer", request.getReferer());
            }

            if (RequestMethod.METHOD_GET == request.getMethod()) {
                connection.setRequestMethod("GET");
            } else if (RequestMethod.METHOD_POST == request.getMethod()) {
                connection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream is called in execute.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // The three checks run in sequence and each one overwrites the previous value.
                // Form fields plus files give multipart, and any non-empty body gives JSON
                // whatever else is present. This mirrors the branches of buildBody.
                if (requestParams != null && requestParams.getFormFields() != null && !requestParams.getFormFields().isEmpty()) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                if (requestParams != null && requestParams.getFiles() != null && !requestParams.getFiles().isEmpty()) {
                    // The same boundary field delimits the parts in buildBody, so both must read
                    // the same value.
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                }
                if (requestParams != null && StringUtils.isNotEmpty(requestParams.getBody())) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    /**
     * requestParams must be non-null. Returns null when there are no form fields, no files and no
     * body, and execute then writes nothing.
     */
    public final byte[] buildBody(RequestParams requestParams) throws IOException {
        boolean isMulti = false;
        ByteArrayOutputStream bos = null;
        // URL-encoded form only when there are no files; with files the fields become multipart
        // parts instead. Example: {a:"1", b:null, c:"x y"} gives "a=1&c=x+y", since null values
        // are skipped.
        if (requestParams.getFormFields() != null && !requestParams.getFormFields().isEmpty() && (requestParams.getFiles() == null || requestParams.getFiles().isEmpty())) {
            bos = new ByteArrayOutputStream(1024);
            Iterator ite = requestParams.getFormFields().entrySet().iterator();
            List kvs = new ArrayList();
            while (ite.hasNext()) {
                StringBuffer sb = new StringBuffer();
                Map.Entry kv = (Map.Entry) ite.next();
                String name = (String) kv.getKey();
                String value = (String) kv.getValue();
                if (value == null) {
                    continue;
                }
                sb.append(URLEncoder.encode(name, "utf-8")).append("=").append(URLEncoder.encode(value, "utf-8"));
                kvs.add(sb.toString());
            }
            // The joined pairs are encoded as UTF-8.
            bos.write(StringUtils.join(kvs, "&").getBytes("UTF-8"));
        }
        
        // Each file becomes a part first, then each non-null form field; the closing delimiter is
        // added at the end.
        if (requestParams.getFiles() != null && !requestParams.getFiles().isEmpty()) {
            isMulti = true;
            if (bos == null) {
                bos = new ByteArrayOutputStream(1024);
            }
            for (Object o : requestParams.getFiles().entrySet()) {
                Map.Entry kv = (Map.Entry) o;
                // The type is sniffed from the file's leading bytes, falling back to
                // application/octet-stream when nothing is recognised.
                String fileType = guessFileContentType(((File) kv.getValue()).getAbsolutePath());
                if (fileType == null) {
                    fileType = "application/octet-stream";
                }
                StringBuffer strBuf = new StringBuffer();
                // Every part starts with CRLF, "--" and the boundary. Next come the header lines
                // and an empty line, then the content.
                strBuf.append("\r\n").append("--").append(boundary).append("\r\n");
                strBuf.append("Content-Disposition: form-data; name=\"" + (String) kv.getKey() + "\"; filename=\"" + ((File) kv.getValue()).getName() + "\"\r\n");
                strBuf.append("Content-Type:" + fileType + "\r\n\r\n");
                bos.write(strBuf.toString().getBytes());
                DataInputStream in = new DataInputStream(new FileInputStream((File) kv.getValue()));
                byte[] buffer = new byte[1024];
                int bytes = 0;
                // The file is copied in 1 KB chunks into the in-memory buffer, so the whole file
                // is held in memory before sending.
                while ((bytes = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytes);
                }
                in.close();
            }
            for (Object o : requestParams.getFormFields().entrySet()) {
                Map.Entry kv = (Map.Entry) o;
                String name = (String) kv.getKey();
                String value = (String) kv.getValue();
                if (value == null) {
                    continue;
                }
                StringBuffer strBuf = new StringBuffer();
                strBuf.append("\r\n").append("--").append(boundary).append("\r\n");
                strBuf.append("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
                strBuf.append(value);
                bos.write(strBuf.toString().getBytes());
            }
        }
        // The raw body is appended after any form or multipart content, encoded with the platform
        // default charset.
        if (StringUtils.isNotEmpty(requestParams.getBody())) {
            if (bos == null) {
                bos = new ByteArrayOutputStream(1024);
            }
            bos.write(requestParams.getBody().getBytes());
        }
        
        // The closing "--boundary--" line is written only when file parts were added, after any
        // raw body.
        if (isMulti) {
            byte[] endData = ("\r\n--" + boundary + "--\r\n").getBytes();
            bos.write(endData);
        }
        if (bos != null) {
            bos.flush();
        }
        return bos == null ? null : bos.toByteArray();
    }

    /**
     * Returns null when the leading bytes match no known type, or when the file cannot be read
     * (the IOException is printed).
     */
    public final String guessFileContentType(String filePath) {
        String contentType = null;
        try {
            // BufferedInputStream supplies the mark/reset support that guessContentTypeFromStream
            // needs to peek at the leading bytes.
            InputStream is = new BufferedInputStream(new FileInputStream(
                    filePath));
            contentType = URLConnection.guessContentTypeFromStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentType;
    }

}
