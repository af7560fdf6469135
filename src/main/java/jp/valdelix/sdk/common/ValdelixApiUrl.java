package jp.valdelix.sdk.common;

/**
 * APIのURL。
 */
public class ValdelixApiUrl {

	/**
	 * Each constant's short code (D1, L14, RA3, ...) gives the path "/api/CODE".
	 */
	public static enum URL {
		/**
		 * The short code is the last path segment sent to the server, so changing one changes
		 * which endpoint is called. Renaming a constant does not.
		 */
		DESTINATION_D1_REGIST("D1"),
		APP_A2_APP_SETTING("A2"),
		APP_A3_APP_EVN_DETAIL("A3"),
		RECOMMEND_L1_APP_INSTALL("L1"),
		RECOMMEND_L2_APP_INDEX("L2"),
		RECOMMEND_L3_APP_GET_DETAIL("L3"),
		RECOMMEND_L4_APP_GET_BANNER_STATUS("L4"),
		RECOMMEND_L5_APP_CLICK_REGIST("L5"),
		RECOMMEND_L6_APP_START_APP("L6"),
		RECOMMEND_L7_APP_ADID_INDEX("L7"),
		RECOMMEND_L11_APP_READ_CHECKALLREAD("L11"),
		RECOMMEND_L12_APP_READ_REGUSTREAD("L12"),
		RECOMMEND_L13_APP_GET_DISPLAYINFO("L13"),
		RECOMMEND_L14_APP_DATA_FOR_DISPLAY("L14"),
		RECOMMEND_L15_APP_GET_DISP_TEMPLATE("L15"),
		RECOMMEND_L16_APP_MOVIE_END("L16"),
		RECOMMEND_LA1_LOGIN("LA1"),
		RECOMMEND_LA2_LOGIN_CHECK("LA2"),
		REWARD_R7_APP_APPLIID_INDEX("R7"),
		REWARD_R10_APP_BANNER_STATUS("R10"),
		REWARD_RA1_LOGIN("RA1"),
		REWARD_RA3_LOGIN_CHECK("RA3"),
		ANALYSIS_AN1_REGIST("AN1"),
		ANALYSIS_AN2_LIST_REGIST("AN2"),
		ANALYSIS_AN3_CLICK_REGIST("AN3"),
		ANALYSIS_AN4_MOVIE_REGIST("AN4"),
		ANALYSIS_AN5_BROWSER_URL("AN5"),
		ANALYSIS_AN7_BROWSER_STATUS("AN7");

		private final String code;

		private URL(String _code) {
			this.code = _code;
		}

		/**
		 * Built from the current environment at each call (no query string), so an environment
		 * change applies to the next request.
		 */
		public String getUrl() {
			// Example: L14 in RELEASE without the override property gives the release base URL
			// plus "/api/L14".
			return ValdelixSettings.getEnvironment().getURL() + "/api/" + this.code;
		}
	}
}
