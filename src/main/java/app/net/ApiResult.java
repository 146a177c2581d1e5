/*
 * Holds a numeric code and message fixed at construction, plus a status that starts at 0 and is
 * set separately afterwards.
 */
package app.net;

public class ApiResult {

    public int code = 0;
    public String message;
    public int status = 0;
    public ApiResult(int code, String message) {
            this.code = code;
            this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
