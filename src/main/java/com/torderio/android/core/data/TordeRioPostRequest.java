/*
 * The parameter list is kept as given and encoded only when Volley asks for the body at send time.
 * Parsing reuses TordeRioGetRequest.parseJson, and the timeout and retry policy match the GET's.
 */
package com.torderio.android.core.data;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A POST of form parameters (application/x-www-form-urlencoded, UTF-8) whose answer body is handed to
 * the listener as a JSONObject. Failures reach the error listener as for TordeRioGetRequest.
 */
public class TordeRioPostRequest extends Request<JSONObject> {

	private final List<BasicNameValuePair> params;
	private final Response.Listener<JSONObject> listener;

	public TordeRioPostRequest(String tag, String url, List<BasicNameValuePair> params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.params = params;
		this.listener = listener;
		setTag(tag);
		setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
	}

	@Override
	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			// format joins pairs as name=value with & and encodes both sides, so the pairs (a, "x
			// y") and (b, "1") become a=x+y&b=1.
			return URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		return TordeRioGetRequest.parseJson(response);
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
