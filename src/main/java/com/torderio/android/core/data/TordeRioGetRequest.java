/*
 * Volley calls parseNetworkResponse on a worker thread and hands its result to deliverResponse on
 * the main thread. parseJson is static and package-private so that TordeRioPostRequest can reuse
 * it.
 */
package com.torderio.android.core.data;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET whose answer body is handed to the listener as a JSONObject. A network error, a non-2xx
 * status or a body that is not a JSON object reaches the error listener.
 */
public class TordeRioGetRequest extends Request<JSONObject> {

	private final Response.Listener<JSONObject> listener;

	/**
	 * @param tag
	 *            - the request's tag, for TordeRioWS.cancelRequests
	 * @param params
	 *            - unused: the callers build the query into url and pass null
	 */
	public TordeRioGetRequest(String tag, String url, Map<String, String> params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
		setTag(tag);
		// The timeout is 10 s with one retry and a backoff multiplier of 1, so the retry's timeout
		// becomes 10 + 10 × 1 = 20 s.
		setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		return parseJson(response);
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}

	/**
	 * The body as a JSONObject, in the charset the answer names (UTF-8 when it names none).
	 */
	static Response<JSONObject> parseJson(NetworkResponse response) {
		try {
			// A body that is valid JSON but an array or a bare value fails the JSONObject
			// constructor and becomes a ParseError.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// parseCacheHeaders builds Volley's cache entry from the answer's headers.
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}
}
