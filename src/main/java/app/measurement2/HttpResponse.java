/*
 * Holds the outcome of an HTTP request: either a failure with no status or body, built by
 * failure(), or a received response that carries its status code and body.
 */
package app.measurement2;

public class HttpResponse {
    private boolean success;
    private int statusCode;
    private String body;

    private HttpResponse(boolean success) {
        this.success = success;
    }

    public HttpResponse(int statusCode, String body) {
        success = true;
        this.statusCode = statusCode;
        this.body = body;
    }

    public static HttpResponse failure() {
        return new HttpResponse(false);
    }

    /**
     * The isSuccessful guard is needed because a failure keeps statusCode at 0, so hasStatus(0)
     * would otherwise be true.
     */
    public boolean hasStatus(int... statusCodes) {
        if (!isSuccessful())
            return false;

        for (int code : statusCodes) {
            if (statusCode == code)
                return true;
        }

        return false;
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
