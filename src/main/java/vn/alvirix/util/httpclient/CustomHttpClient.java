/*
 * Builds an HTTP request from a base URL and a list of name-value parameters and returns the
 * response body as UTF-8 text. GET appends the parameters to the URL as a URL-encoded query. POST
 * sends the same encoded string as a form body to the bare URL. Subclasses can hook onPreRequest,
 * which runs before the connection is opened.
 */
package vn.alvirix.util.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomHttpClient {

	public enum RequestMethod {
		GET, POST
	}

	private String url;

	/**
	 * Kept in insertion order and may repeat a name; getParam returns the first match.
	 */
	protected ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

	public CustomHttpClient(String url) {
		this.url = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void clearParam() {
		params.clear();
	}

	public String getParam(String name) {
		for (NameValuePair param : params) {
			if (name.equals(param.getName())) {
				return param.getValue();
			}
		}
		return null;
	}

	/**
	 * The url with the params as its query.
	 */
	public String getUrl() throws UnsupportedEncodingException {
		String query = getQuery();
		// With no params the url is returned as it is, with no trailing question mark. For
		// example, a=1 and b="x y" give url?a=1&b=x+y.
		return query.length() == 0 ? url : url + "?" + query;
	}

	private String getQuery() throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (NameValuePair param : params) {
			if (query.length() > 0) {
				query.append("&");
			}
			// Names are written as given and only values are encoded; a null value gives "name="
			// with nothing after it.
			query.append(param.getName()).append("=");
			if (param.getValue() != null) {
				query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}

	public void onPreRequest(RequestMethod requestMethod) {
	}

	public String request() throws IOException {
		return request(RequestMethod.GET);
	}

	/**
	 * Sends the request and returns the response body; POST sends the params form-encoded. A
	 * status other than 2xx throws.
	 */
	public String request(RequestMethod requestMethod) throws IOException {
		onPreRequest(requestMethod);
		HttpURLConnection conn = (HttpURLConnection) new URL(
				requestMethod == RequestMethod.POST ? url : getUrl()).openConnection();
		// Both timeouts are 30 seconds; a timeout surfaces as an IOException from the calls below.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		if (requestMethod == RequestMethod.POST) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(getQuery().getBytes("UTF-8"));
			os.close();
		}
		try {
			// Any status outside 200 to 299 throws, so callers never get the body of an error
			// response; for example 404 / 100 is 4.
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			is.close();
			return out.toString("UTF-8");
		} finally {
			// Also runs when the status check or the read throws.
			conn.disconnect();
		}
	}
}
