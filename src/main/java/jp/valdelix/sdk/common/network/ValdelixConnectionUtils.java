package jp.valdelix.sdk.common.network;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixConnectionUtils {

	/**
	 * Builds a new, mutable list of the ua_ parameters sent with every request.
	 * @param forGet true: values URL-encoded (UTF-8) for the GET query, which the client sends as
	 *               they are; false: raw values for POST, which the client encodes itself.
	 */
	public static List<BasicNameValuePair> getUserAgentParameters(boolean forGet) {
		String[][] ua = {
				{ "ua_sdk_name", ValdelixSettings.getSDKName() },
				{ "ua_sdk_version", ValdelixSettings.getSDKVersion() },
				{ "ua_app_version", ValdelixSettings.getAppVersion() },
				{ "ua_os", "android" },
				{ "ua_os_version", Build.VERSION.RELEASE },
				{ "ua_maker", Build.MANUFACTURER },
				{ "ua_model", Build.MODEL },
		};
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (String[] p : ua) {
			String value = (p[1] == null) ? "" : p[1];
			if (forGet) {
				try {
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					LogUtils.printStackTrace(e);
				}
			}
			params.add(new BasicNameValuePair(p[0], value));
		}
		return params;
	}
}
