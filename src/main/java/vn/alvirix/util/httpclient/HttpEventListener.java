/*
 * Receives the outcome of an HTTP request, tagged with the caller's request code.
 */
package vn.alvirix.util.httpclient;

public interface HttpEventListener {

    public void onReceiveSuccess(int requestCode, int statusCode, String data);

    public void onReceiveFailure(int requestCode, int errorCodePoint, String response);
}
