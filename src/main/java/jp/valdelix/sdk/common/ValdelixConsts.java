package jp.valdelix.sdk.common;

/**
 * SDK全体で使用する定数を定義します。
 */
public class ValdelixConsts {

	/**
	 * 実行環境。
	 */
	public static enum Environment {
		RELEASE("https://api.valdelix.jp"),
		STAGING("https://stg-api.valdelix.jp"),
		DEVELOP("https://dev-api.valdelix.jp"),
		SANDBOX("https://sandbox-api.valdelix.jp");

		private final String url;

		private Environment(String _url) {
			this.url = _url;
		}

		/**
		 * Base URL (scheme and host, no trailing slash). The system property "valdelix.baseUrl",
		 * read at each call, overrides the host of every environment.
		 */
		public String getURL() {
			// Any non-null value wins. Because the property is read on every call, setting it
			// affects the next URL built.
			String base = System.getProperty("valdelix.baseUrl");
			return (base != null) ? base : this.url;
		}
	}

	/**
	 * 広告モデル。The code is the server's ad_model int; INTERSTITIAL is 5, as the native
	 * interstitial code hard-codes it.
	 */
	public static enum AdModel {
		/**
		 * These ints are compared with the server's ad_model values. Changing one sends a
		 * different model.
		 */
		LIST(1),
		AREA_RECTANGLE(2),
		INTERSTITIAL(5);

		private final int code;

		private AdModel(int _code) {
			this.code = _code;
		}

		/** Key of the per-model banner-status cache. */
		public int getValue() {
			return this.code;
		}

		/** The server's ad_model int. */
		public int getAdModel() {
			return this.code;
		}

		/** Decimal text of the code, sent as the ad_model request parameter. */
		public String getAdModelString() {
			return String.valueOf(this.code);
		}
	}

	/**
	 * 広告タイプ。Codes are the server's ad_type ints.
	 */
	public static enum AdType {
		BANNER(2),
		INTERSTITIAL(5);

		private final int type;

		private AdType(int _type) {
			this.type = _type;
		}

		public int getType() {
			return this.type;
		}
	}

	/**
	 * 広告の縦位置（中央・上・下）。The number replaces [[VARTICAL_ALIGN]] in templates, where a
	 * null align is written as 1 (TOP).
	 */
	public static enum AdVerticalAlign {
		/**
		 * MIDDLE is 0, yet a null align is written as TOP (1) in templates.
		 */
		MIDDLE(0),
		TOP(1),
		BOTTOM(2);

		private final int align;

		private AdVerticalAlign(int _align) {
			this.align = _align;
		}

		public int getAlign() {
			return this.align;
		}
	}

	/**
	 * バナー表示状態。Consumers treat Integer 1 as "display".
	 */
	public static enum BannerDisplayFlg {
		BANNER_DISPLAY_OFF(0);

		private final int value;

		private BannerDisplayFlg(int _value) {
			this.value = _value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * 外部広告の表示状態。
	 */
	public static enum ExternalAdDisplayFlg {
		/**
		 * These ints are server values, like the other flags.
		 */
		EXTERNAL_DISPLAY_OFF(0),
		EXTERNAL_DISPLAY_ON(1);

		private final int value;

		private ExternalAdDisplayFlg(int _value) {
			this.value = _value;
		}

		public int getValue() {
			return this.value;
		}
	}
}
