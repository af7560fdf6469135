package jp.valdelix.sdk.common.network;

import org.json.JSONObject;

/**
 * Response handler of ValdelixHttpClient. Holds no per-request state, so one instance may serve
 * several requests. ValdelixHttpClient calls exactly one of the two methods per request, on the
 * main looper.
 */
public abstract class ValdelixHttpJsonResponseHandler {

	/**
	 * HTTP 2xx with a JSON object body, whatever its status or error_code.
	 */
	protected abstract void onSuccess(JSONObject response);

	/**
	 * Any other outcome: I/O error or timeout (response null), non-2xx (the parsed body, or null
	 * when it is not a JSON object), or a 2xx body that is not a JSON object (response null).
	 */
	protected abstract void onFailure(Throwable e, JSONObject response);
}
