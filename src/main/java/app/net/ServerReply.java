/*
 * Plain holder for a server reply's code, title, path and message, with a getter and setter for
 * each; code is boxed, so it may be null.
 */
package app.net;

public class ServerReply {
	public Integer code;
	public String title;
	public String path;
	public String message;

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
