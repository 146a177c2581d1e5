/*
 * Wraps an operation's outcome in one object holding a numeric code, a message and an untyped
 * payload. Static factories build success results with code 0 and a fixed message, or error
 * results with code 1; the create* methods only delegate to them.
 */
package analytics;

public class Result<T> {
    // 公共返回类，无论错误还是正确，都返回这个类型
    static public final Integer CODE_SUCCESS = 0;
    static public final Integer CODE_ERROR = 1;
    /**
     * SUCCESS and ERROR alias the same boxed objects as the CODE_ constants.
     */
    static public final Integer SUCCESS = CODE_SUCCESS;
    static public final Integer ERROR = CODE_ERROR;

    public Integer code;
    public String message;

    /**
     * Typed as Object rather than T, so the constructors accept any payload whatever the type
     * parameter.
     */
    public Object data;

    public Result(Integer code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public Result(Object data) {
        this(CODE_SUCCESS,"操作成功",data);
    }

    /**
     * Error results always carry null data, so callers should read the message rather than the
     * data.
     */
    static public Result error() {
        return new Result(CODE_ERROR,"出错了",null);
    }
    static public Result error(String message) {
        return new Result(CODE_ERROR,message,null);
    }
    /**
     * Same as the one-argument constructor: code 0 with the fixed success message.
     */
    static public Result success(Object data) {
        return new Result(data);
    }

    /**
     * A success result may still hold null data, so null data alone does not signal an error.
     */
    static public Result createSuccess() {
        return success(null);
    }
    static public Result createSuccessWithData(Object data) {
        return success(data);
    }
    static public Result createError() {
        return error();
    }
    static public Result createErrorWithMessage(String message) {
        return error(message);
    }

    public T getData() {
        // The cast is unchecked, so a payload of another type fails only where the caller uses it
        // as T, with a ClassCastException.
        return (T) data;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return code != CODE_SUCCESS;
    }

    public boolean isSuccess() {
        return !isError();
    }
}
