package com.tapjoy.common.utility;

import android.content.Context;

import com.tapjoy.common.error.TJCException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests to the ad web services.
 */
public class TJCWebServiceConnection {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * Requests url + path + params and returns the whole body as a stream. A request that cannot be
	 * made, or that the server answers with a status other than 200, throws TJCException.
	 */
	public static InputStream connect(Context ctx, String url, String path, String params) throws TJCException {
		String address = url + path + params;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new TJCException("HTTP status " + status + " for " + address);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			return new ByteArrayInputStream(body.toByteArray());
		} catch (IOException e) {
			throw new TJCException("Request failed: " + address, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
