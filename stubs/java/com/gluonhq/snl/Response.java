// Stand-in for the network client library's HTTP response: status code and raw body.
package com.gluonhq.snl;

public class Response {

    private final byte[] body;
    private final int statusCode;

    public Response(byte[] body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    public byte[] body() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    @Override
    public String toString() {
        return "Response[" + statusCode + ", " + (body == null ? 0 : body.length) + " bytes]";
    }
}
