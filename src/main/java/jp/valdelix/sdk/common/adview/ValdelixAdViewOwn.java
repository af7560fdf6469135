/*
 * Keeps the SDK's own-ad data in static state and turns it into ready-to-show ad pages.
 * AdjsonparseL14 fills the ad list, display specs, targeting data and status lists from one server
 * response and starts image downloads; AdjsonparseL15 records template files, which
 * getTemplateFiles fetches into the cache. getOpenAdAreaUrl and the two interstitial entry points
 * pick ads by a uniform, rate-weighted or priority-weighted lottery and render each pick with
 * getJSONData. They then fill a cached HTML template or build a movie query, and hand back a local
 * file URL or query through the handler before reporting the display to the server and the
 * analysis module. The lotteries leave their picks and a shared impression id in static fields
 * that the reporting steps read afterwards. Display and frequency counters are saved per day and
 * restored only before setInitialized is called.
 */
package jp.valdelix.sdk.common.adview;

import static jp.valdelix.sdk.common.ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR;
import static jp.valdelix.sdk.common.ValdelixErrors.ErrorCode.VALDELIX_FREQUENCY_ZERO;
import static jp.valdelix.sdk.common.ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR;
import static jp.valdelix.sdk.common.ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdType;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All working state is static, so every caller shares one set of parsed lists, lottery results,
 * counters and the current impression id; the single instance returned by getInstance carries no
 * fields of its own.
 */
public class ValdelixAdViewOwn {
    /**
     * Cache key for the raw L-14 response, stored with the current expiry term by AdjsonparseL14
     * and dropped by removeJsonCache.
     */
    public static final String L14_ADDATA_DISPLAY_FOR_KEY            = "responseaddata_L14";
    /**
     * Cache key for the raw L-15 template-list response, stored by AdjsonparseL15 before its list
     * is parsed.
     */
    public static final String L15_ADDATA_TEMPLATE_FOR_KEY           = "templatedata_L15";
    /**
     * Shared-preferences key holding the per-day display and frequency counters written by
     * saveLotteryData, read by loadLotteryData and deleted by clearLotteryData.
     */
    public static final String LOTTERY_AD_DATA_FOR_KEY               = "lotteryaddatakey";

    /**
     * Built once when the class loads, from the environment base URL at that moment; a later
     * environment change does not alter this prefix or the asset URLs getVideoParts builds from
     * it.
     */
    public static final String VIDEO_AD_UI_URL_PREFIX   = (ValdelixSettings.getEnvironment().getURL()+"/img/assets/");
    public static final String VIDEO_AD_UI_URL_BACK_EN  = "media_player/back_en.png";
    public static final String VIDEO_AD_UI_URL_BACK_JA  = "media_player/back_ja.png";
    public static final String VIDEO_AD_UI_URL_DL_EN    = "media_player/dl_en.png";
    public static final String VIDEO_AD_UI_URL_DL_JA    = "media_player/dl_ja.png";
    public static final String VIDEO_AD_UI_URL_PLAY     = "media_player/play.png";
    public static final String VIDEO_AD_UI_URL_STOP     = "media_player/stop.png";
    public static final String VIDEO_AD_UI_URL_SOUND_OFF = "media_player/sound_off.png";
    public static final String VIDEO_AD_UI_URL_SOUND_ON  = "media_player/sound_on.png";

    public static final String VIDEO_AD_UI_ERROR_TEXT_EN = "An error occurred\n\n\nduring video playback.";
    public static final String VIDEO_AD_UI_ERROR_TEXT_JA = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";
    /**
     * Mutable on purpose: these start as the Japanese variants and getVideoParts switches all
     * three to English when the device language is not ja; nothing here sets them back for the
     * rest of the process.
     */
    public static String VIDEO_AD_UI_URL_BACK = VIDEO_AD_UI_URL_BACK_JA;
    public static String VIDEO_AD_UI_URL_DL = VIDEO_AD_UI_URL_DL_JA;
    public static String VIDEO_AD_UI_ERROR_TEXT = VIDEO_AD_UI_ERROR_TEXT_JA;

    /* DEBUG */
    private static final boolean    _debug_log_out_L14_spec           = false;
    private static final boolean    _debug_log_out_L14_admodel        = false;
    private static final boolean    _debug_log_out_L14_list           = false;
    private static final boolean    _debug_log_out_L14_banner         = false;
    private static final boolean    _debug_log_out_L14_locationspec   = false;
    private static final boolean    _debug_log_out_L14_recommendinfo  = false;
    private static final boolean    _debug_log_out_L14_targetinginfo  = false;
    private static final boolean    _debug_log_out_L15                = false;

    /**
     * Expiry term in seconds passed to the JSON cache and, when the server sends
     * update_term_format_second, also to the storage manager; AdjsonparseL15 reuses whatever value
     * L-14 left here.
     */
    private static long _cacheExpireTerm = 259200L; // default 3 days
    /* Own AD */
    public static class OwnParseList {
        /* オウンアド */
        private String pay = null;
        /**
         * Server fields copied by parsejson; each keeps its default (null, 0 or false) when its
         * key is absent. getJSONData overwrites the banner, icon, interstitial, movie and poster
         * URLs and the derived names with a freshly chosen variant on every call, so these fields
         * reflect the most recent rendering rather than the parsed value.
         */
        private String banner_icon_url = null;
        private int ad_id = 0;
        private int read_flg = 0;
        private String default_package = null;
        private String default_scheme = null;
        /**
         * Compared with AdType constants and with the literal types the lotteries accept; a
         * missing key leaves 0, which matches no lottery pool.
         */
        private int ad_type = 0;
        private String poster_url_rect = null;
        /**
         * getOwnParseList prefers an entry with this flag set when several entries share one
         * appli_id.
         */
        private boolean primary_flg = false;
        private String movie_url = null;
        private String indicator = null;
        private String genre = null;
        private String target_url = null;
        private String delete_flg = null;
        private String incentive_type = null;
        private String popup_image_url = null;
        private String banner_url = null;
        private String last_update = null;
        private String interstitial_banner_url = null;
        private String entry_date = null;
        private String category_id = null;
        private String appli_id = null;
        private String country_code = null;
        private String launch_class = null;
        private String movie_end_img_url = null;
        private String save_target_url = null;
        private String carrier = null;
        private String title = null;
        private String short_title = null;
        private String description = null;
        private String introduction = null;
        /**
         * File names taken from the last path segment of the matching URL; parsejson seeds them
         * from the first list element, getJSONData replaces them from the URL it picks, and the
         * click link and display reports read them as creative ids.
         */
        private String banner_icon_name = null;
        private String interstitial_banner_name = null;
        private String banner_name = null;

        /* 表示元スペック */
        private String[] banner_url_list = null;
        /**
         * Variant lists; parsejson creates an array only for a JSON array with at least one
         * element, so each is either null or non-empty, which keeps every Random.nextInt(length)
         * call on these arrays valid.
         */
        private String[] banner_icon_url_list = null;
        private String[] interstitial_banner_url_list = null;
        private String[] movie_url_list = null;
        private String[] poster_url_rect_list = null;
        private String[] movie_end_img_url_list = null;
        /**
         * Index-aligned with the URL lists: name[k] is the last path segment of url[k], and
         * LotteryDownloadAdData uses that pairing to choose the local res/ file for each
         * downloaded URL.
         */
        private String[] banner_icon_name_list = null;
        private String[] banner_name_list = null;
        private String[] interstitial_banner_name_list = null;
        /**
         * Lottery weight read with optDouble; the rate lottery multiplies it by 100 and truncates,
         * so 0.257 weighs 25 and anything below 0.01 weighs nothing.
         */
        private double rate = 0.0;
        /**
         * Fields from the nested external_ad_disp_mng object. _start_date and _end_date default to
         * the empty string and are compared as text with the current date-time in
         * checkPublication.
         */
        private int _sort_no = 0;
        private String _indicator_start_date = "";
        private String _start_date = "";
        private String _end_date = "";
        private String _indicator = "";
        private int _special_frame_flg = 0;
        private String _indicator_end_date = "";
        private int _indicator_status = 0;
        private int _targeting_disp_flg = 0;
        private int _movie_voice_flg = 0;
        /**
         * checkMovie requires this to equal 2 before an entry is treated as a movie ad.
         */
        private int _ad_content_kind = 0;

        /* 表示後に追加 */
        private int diplay_cnt = 0;
        /**
         * Runtime fields not sent by the server. diplay_cnt (just above) counts interstitial
         * displays and is persisted per day; priority is overwritten by the interstitial
         * lotteries, first with the spec priority and then with a running total, and getJSONData
         * emits that last value.
         */
        private String apps_url = null;
        private int priority    = 0;

        public OwnParseList(){
        }
        /**
         * Copies every present key and returns false when a JSONException escapes, leaving the
         * fields set before the failure in place; callers add only entries that return true.
         * getString and getBoolean throw on a wrong type, while optInt and optDouble give 0 and
         * NaN instead, so numeric mistakes never reject an entry.
         */
        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("pay"))             this.pay                    = json.getString("pay");
                if(json.has("banner_icon_url")) this.banner_icon_url        = json.getString("banner_icon_url");
                if(json.has("ad_id"))           this.ad_id                  = json.optInt("ad_id");
                if(json.has("read_flg"))        this.read_flg               = json.optInt("read_flg");

                if(json.has("default_package")) this.default_package        = json.getString("default_package");
                if(json.has("default_scheme"))  this.default_scheme         = json.getString("default_scheme");
                if(json.has("ad_type"))         this.ad_type                = json.optInt("ad_type");
                if(json.has("poster_url_rect")) this.poster_url_rect        = json.getString("poster_url_rect");
                if(json.has("primary_flg"))     this.primary_flg            = json.getBoolean("primary_flg");

                if(json.has("movie_url"))       this.movie_url              = json.getString("movie_url");
                if(json.has("indicator"))       this.indicator              = json.getString("indicator");
                if(json.has("genre"))           this.genre                  = json.getString("genre");
                if(json.has("target_url"))      this.target_url             = json.getString("target_url");

                if(json.has("delete_flg"))      this.delete_flg             = json.getString("delete_flg");
                if(json.has("incentive_type"))  this.incentive_type         = json.getString("incentive_type");
                if(json.has("popup_image_url")) this.popup_image_url        = json.getString("popup_image_url");
                if(json.has("banner_url"))      this.banner_url             = json.getString("banner_url");
                if(json.has("last_update"))     this.last_update            = json.getString("last_update");

                if(json.has("interstitial_banner_url")) this.interstitial_banner_url = json.getString("interstitial_banner_url");
                if(json.has("entry_date"))      this.entry_date             = json.getString("entry_date");
                if(json.has("category_id"))     this.category_id            = json.getString("category_id");
                if(json.has("appli_id"))        this.appli_id               = json.getString("appli_id");
                if(json.has("country_code"))    this.country_code           = json.getString("country_code");

                if(json.has("launch_class"))    this.launch_class           = json.getString("launch_class");
                if(json.has("movie_end_img_url")) this.movie_end_img_url     = json.getString("movie_end_img_url");
                if(json.has("save_target_url")) this.save_target_url        = json.getString("save_target_url");
                if(json.has("carrier"))         this.carrier                = json.getString("carrier");
                if(json.has("title"))           this.title                  = json.getString("title");
                
                if(json.has("short_title"))     this.short_title            = json.getString("short_title");
                if(json.has("description"))     this.description            = json.getString("description");
                if(json.has("introduction"))    this.introduction           = json.getString("introduction");
                 
                
                // optDouble yields NaN for a non-numeric rate, and (int)(NaN*100) is 0, so such an
                // entry gets no weight in the rate lottery.
                if(json.has("rate"))            this.rate                   = json.optDouble("rate");

                // An empty array leaves the field null rather than a zero-length array; a value
                // that is not an array makes getJSONArray throw and rejects the whole entry.
                if(json.has("banner_url_list")&&(json.getJSONArray("banner_url_list").length() >= 1)) {
                    JSONArray array = json.getJSONArray("banner_url_list");
                    this.banner_url_list = new String[array.length()];
                    for(int i = 0; i<array.length(); i++) this.banner_url_list[i]  = array.getString(i);
                }
                if(json.has("banner_icon_url_list")&&(json.getJSONArray("banner_icon_url_list").length() >= 1)) {
                    JSONArray array = json.getJSONArray("banner_icon_url_list");
                    this.banner_icon_url_list = new String[array.length()];
                    for(int i = 0; i<array.length(); i++) this.banner_icon_url_list[i]  = array.getString(i);
                }
                if(json.has("interstitial_banner_url_list")&&(json.getJSONArray("interstitial_banner_url_list").length() >= 1)) {
                    JSONArray array = json.getJSONArray("interstitial_banner_url_list");
                    this.interstitial_banner_url_list = new String[array.length()];
                    for(int i = 0; i<array.length(); i++) this.interstitial_banner_url_list[i]  = array.getString(i);
                }
                if(json.has("movie_url_list") &&(json.getJSONArray("movie_url_list").length() >= 1)) {
                    JSONArray array = json.getJSONArray("movie_url_list");
                    this.movie_url_list = new String[array.length()];
                    for(int i = 0; i<array.length(); i++) this.movie_url_list[i]  = array.getString(i);
                }
                if(json.has("poster_url_rect_list") &&(json.getJSONArray("poster_url_rect_list").length() >= 1)) {
                    JSONArray array = json.getJSONArray("poster_url_rect_list");
                    this.poster_url_rect_list = new String[array.length()];
                    for(int i = 0; i<array.length(); i++) this.poster_url_rect_list[i]  = array.getString(i);
                }
                if(json.has("movie_end_img_url_list") &&(json.getJSONArray("movie_end_img_url_list").length() >= 1)) {
                    JSONArray array = json.getJSONArray("movie_end_img_url_list");
                    this.movie_end_img_url_list = new String[array.length()];
                    for(int i = 0; i<array.length(); i++) this.movie_end_img_url_list[i]  = array.getString(i);
                }

                // Names are derived only after all URL lists are set so that each name list
                // matches its URL list element for element; a URL ending in a/b/c.png yields
                // c.png.
                if(this.banner_icon_url_list != null) {
                    this.banner_icon_name_list = new String[this.banner_icon_url_list.length];
                    for(int i=0; i<this.banner_icon_url_list.length; i++) {
                        String[] str = this.banner_icon_url_list[i].split("/");
                        this.banner_icon_name_list[i] = str[str.length-1];
                    }
                    // The single name starts as the first variant's name until getJSONData picks
                    // one at random.
                    this.banner_icon_name = this.banner_icon_name_list[0];
                }
                if(this.banner_url_list != null) {
                    this.banner_name_list = new String[this.banner_url_list.length];
                    for(int i=0; i<this.banner_url_list.length; i++) {
                        String[] str = this.banner_url_list[i].split("/");
                        this.banner_name_list[i] = str[str.length-1];
                    }
                    this.banner_name = this.banner_name_list[0];
                }
                if(this.interstitial_banner_url_list != null) {
                    this.interstitial_banner_name_list = new String[this.interstitial_banner_url_list.length];
                    for(int i=0; i<this.interstitial_banner_url_list.length; i++) {
                        String[] str = this.interstitial_banner_url_list[i].split("/");
                        this.interstitial_banner_name_list[i] = str[str.length-1];
                    }
                    this.interstitial_banner_name = this.interstitial_banner_name_list[0];
                }
                // This nested object is required: getJSONObject throws when the key is absent or
                // not an object, which makes parsejson return false so AdjsonparseL14 does not add
                // the entry.
                JSONObject ext_json = json.getJSONObject("external_ad_disp_mng");
                if(ext_json != null) {
                    if(ext_json.has("sort_no")) this._sort_no = ext_json.optInt("sort_no");
                    if(ext_json.has("special_frame_flg")) this._special_frame_flg = ext_json.optInt("special_frame_flg");
                    if(ext_json.has("indicator"))  this._indicator = ext_json.getString("indicator");
                    if(ext_json.has("start_date")) this._start_date = ext_json.getString("start_date");
                    if(ext_json.has("end_date"))   this._end_date = ext_json.getString("end_date");
                    if(ext_json.has("indicator_start_date"))   this._indicator_start_date = ext_json.getString("indicator_start_date");
                    if(ext_json.has("indicator_end_date"))   this._indicator_end_date = ext_json.getString("indicator_end_date");
                    if(ext_json.has("indicator_status"))   this._indicator_status = ext_json.optInt("indicator_status");
                    if(ext_json.has("targeting_disp_flg"))   this._targeting_disp_flg = ext_json.optInt("targeting_disp_flg");
                    if(ext_json.has("movie_voice_flg"))   this._movie_voice_flg = ext_json.optInt("movie_voice_flg");
                    if(ext_json.has("ad_content_kind"))   this._ad_content_kind = ext_json.optInt("ad_content_kind");
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        /**
         * Renders a value as a JSON token: null or empty text becomes the bare literal null,
         * anything else is quoted and escaped by JSONObject.quote. An empty _start_date is
         * therefore emitted as null, not as an empty string.
         */
        private String get(String param) {
            String res = "null";
            if(!TextUtils.isEmpty(param)) {
                res = JSONObject.quote(param);
            }
            return res;
        }
        /**
         * Uniform random pick, or null for a null array; because parsejson never builds an empty
         * array, nextInt always gets a positive bound here.
         */
        private String getImgUrl(String[] array) {
            String result = null;
            if(array != null) {
                int length = array.length;
                Random rand = new Random();
                int sel = rand.nextInt(length);
                result = array[sel];
            }
            return result;
        }

        /**
         * Builds one app object for the template's SDK_APPS array. It first re-picks random
         * variants and stores them in this shared object, then builds the click link, which also
         * renews the class-wide impression id, and writes every field by hand through get() for
         * escaping. ad_model, ad_location, index (the 1-based display position) and isAdArea only
         * feed the link. Because the picked names stay in the fields, the display reports send the
         * creative that was actually rendered, so they must run after this call.
         */
        public String getJSONData(int ad_model, String ad_location, int index, boolean isAdArea) {
            /* 表示元スペック */
            banner_icon_url = getImgUrl(banner_icon_url_list);
            banner_url = getImgUrl(banner_url_list);
            interstitial_banner_url = getImgUrl(interstitial_banner_url_list);
            // Movie and poster share one index so a poster matches its movie, and the range is cut
            // to the shorter list: with 3 movies and 2 posters sel is 0 or 1 and the third movie
            // is never picked. When either list is null both keep their current values.
            if((movie_url_list != null)&&(poster_url_rect_list != null)) {
                int length = movie_url_list.length;
                if(length > poster_url_rect_list.length) {
                    length = poster_url_rect_list.length;
                }
                Random rand = new Random();
                int sel = rand.nextInt(length);
                movie_url = movie_url_list[sel];
                poster_url_rect = poster_url_rect_list[sel];
            }
            movie_end_img_url = getImgUrl(movie_end_img_url_list);
            // Names follow the URLs picked above so the local file paths built below point at this
            // call's variant.
            if(banner_icon_url != null) {
                String[] str = banner_icon_url.split("/");
                banner_icon_name = str[str.length-1];
            }
            if(banner_url != null) {
                String[] str = banner_url.split("/");
                banner_name = str[str.length-1];
            }
            if(interstitial_banner_url != null) {
                String[] str = interstitial_banner_url.split("/");
                interstitial_banner_name = str[str.length-1];
            }
            // Called before the JSON is built because it renews impression_id; ReplaceTemplateFile
            // and the display reports then use the id from the last ad rendered.
            String _url = CreateTargetURL(this,ad_model,ad_location,index,isAdArea);
            // Banners are referenced through local file URLs under the cache's res folder, the
            // location LotteryDownloadAdData and the interstitial flow download them to.
            String _banner = "file://"+StorageFileManager.getCacheDirPath()+"/res/"+banner_name;
            String _i_banner = "file://"+StorageFileManager.getCacheDirPath()+"/res/"+interstitial_banner_name;

            StringBuilder data = new StringBuilder();
            data.append("{");
            data.append("\"pay\":").append(get(pay)).append(",");
            data.append("\"banner_icon_url\":").append(get(banner_icon_url)).append(",");
            // creative_id carries the poster URL picked above, not a banner name.
            data.append("\"creative_id\":").append(get(poster_url_rect)).append(",");
            data.append("\"read_flg\":").append(read_flg).append(",");
            data.append("\"default_package\":").append(get(default_package)).append(",");

            data.append("\"default_scheme\":").append(get(default_scheme)).append(",");
            data.append("\"ad_type\":").append(ad_type).append(",");
            data.append("\"poster_url_rect\":").append(get(poster_url_rect)).append(",");
            data.append("\"primary_flg\":").append(primary_flg).append(",");
            data.append("\"movie_url\":").append(get(movie_url)).append(",");

            data.append("\"indicator\":").append(get(indicator)).append(",");
            data.append("\"genre\":").append(get(genre)).append(",");
            // target_url is the generated SDK link from CreateTargetURL, not the server's
            // target_url field.
            data.append("\"target_url\":").append(get(_url)).append(",");
            // Emitted as whatever the last lottery stored; for interstitials that is the running
            // priority total, not the spec's own priority.
            data.append("\"priority\":").append(priority).append(",");
            data.append("\"delete_flg\":").append(get(delete_flg)).append(",");

            data.append("\"incentive_type\":").append(get(incentive_type)).append(",");
            data.append("\"popup_image_url\":").append(get(popup_image_url)).append(",");
            data.append("\"banner_url\":").append(get(_banner)).append(",");
            data.append("\"last_update\":").append(get(last_update)).append(",");

            data.append("\"interstitial_banner_url\":").append(get(_i_banner)).append(",");
            data.append("\"entry_date\":").append(get(entry_date)).append(",");
            data.append("\"category_id\":").append(get(category_id)).append(",");
            data.append("\"appli_id\":").append(get(appli_id)).append(",");
            data.append("\"ad_id\":").append(ad_id).append(",");

            data.append("\"category_id\":").append(get(category_id)).append(",");
            // install_flg is written as a quoted "1" or "0" while read_flg and ad_type are bare
            // numbers, and it is checked on the device at render time.
            data.append("\"install_flg\":").append(get(checkInstall()?"1":"0")).append(",");
            data.append("\"country_code\":").append(get(country_code)).append(",");
            data.append("\"launch_class\":").append(get(launch_class)).append(",");
            data.append("\"movie_end_img_url\":").append(get(movie_end_img_url)).append(",");

            data.append("\"save_target_url\":").append(get(save_target_url)).append(",");
            data.append("\"carrier\":").append(get(carrier)).append(",");
            data.append("\"title\":").append(get(title)).append(",");
            
            data.append("\"short_title\":").append(get(short_title)).append(",");
            data.append("\"description\":").append(get(description)).append(",");
            data.append("\"introduction\":").append(get(introduction)).append(",");

            // Only part of the parsed display-spec fields are echoed back: the indicator,
            // targeting, voice and sort fields are parsed but not written here.
            data.append("\"external_ad_disp_mng\":{");
                data.append("\"sort_no\":").append(_sort_no).append(",");
                data.append("\"special_frame_flg\":").append(_special_frame_flg).append(",");
                data.append("\"start_date\":").append(get(_start_date)).append(",");
                data.append("\"end_date\":").append(get(_end_date)).append(",");
                data.append("\"indicator_start_date\":").append(get(_indicator_start_date)).append(",");
                data.append("\"indicator_end_date\":").append(get(_indicator_end_date)).append(",");
                data.append("\"indicator_status\":").append(_indicator_status).append(",");
                data.append("\"ad_content_kind\":").append(_ad_content_kind);
            data.append("}");
            data.append("}");
            return data.toString();
        }

        public int getDisplayCnt() {
            return diplay_cnt;
        }
        /**
         * Raised only for the chosen interstitial; saveLotteryData persists it for the day and
         * OwnParseSpec.checkPublication compares it with the spec's limits.
         */
        public void UpdateDisplayCnt(){
            diplay_cnt++;
        }
        /**
         * True when the current local date-time string lies after start and at or before end and,
         * unless isInstall is true, the app is not installed. Dates compare as strings, so they
         * must share the format of Utils' date and time strings for text order to match time
         * order. With the default empty strings start always passes but end never does, so an
         * entry without end_date is never published. Every caller in this class passes true, which
         * disables the install check here.
         */
        public boolean checkPublication(boolean isInstall) {
            boolean res = false;
            String nowa = Utils.getDateString() + " " + Utils.getTimeString();
            if((_start_date.compareTo(nowa)<0)&&(_end_date.compareTo(nowa)>=0)) {
                if((!Utils.isInstalledAppli(default_package))||isInstall) {
                    res = true;
                }
                else { //インストール済み
                    res = false;
                }
            }
            else { //終了期間
                LogUtils.debug("ad_id " + ad_id + " : publication over" );
                LogUtils.debug("now : " + nowa);
                LogUtils.debug("start : " + _start_date);
                LogUtils.debug("end : " + _end_date);
                res = false;
            }
            return res;
        }
        /**
         * Asks the device on every call; nothing is cached, so a result can change between
         * rendering and reporting.
         */
        public boolean checkInstall() {
            return Utils.isInstalledAppli(default_package);
        }
        /**
         * Callers check this before reading the movie query, because getMovieUrlWithQuery
         * dereferences movie_url.
         */
        public boolean checkMovie() {
            return ((_ad_content_kind == 2) && (movie_url != null) && (movie_url.length()>0));
        }
        public void setappsURL(String url) {
            apps_url = url;
        }
        public String getappsURL() {
            return apps_url;
        }
        /**
         * Written by both interstitial lotteries, first with the matching spec's priority and then
         * with a running total.
         */
        public void setPriority(int prio) {
            priority = prio;
        }
        public int getPriority() {
            return priority;
        }
        public double getRate() {
            return rate;
        }
        /**
         * Each call draws independently, so the URL returned need not match getBannerName,
         * getInterstitialBannerName or the variant getJSONData last picked.
         */
        public String getBannerURL() {
            String ret_url = null;
            if(banner_url_list != null) {
                int length = banner_url_list.length;
                Random rand = new Random();
                int sel = rand.nextInt(length);
                ret_url = banner_url_list[sel];
            }
            return ret_url;
        }
        public String getInterstitialBannerURL() {
            String ret_url = null;
            if(interstitial_banner_url_list != null) {
                int length = interstitial_banner_url_list.length;
                Random rand = new Random();
                int sel = rand.nextInt(length);
                ret_url = interstitial_banner_url_list[sel];
            }
            return ret_url;
        }
        /**
         * Returns the name seeded by parsejson or the one set by the last getJSONData call,
         * whichever happened last.
         */
        public String getBannerIconName() {
            return banner_icon_name;
        }
        public String getBannerName() {
            String ret_url = null;
            if(banner_name_list != null) {
                int length = banner_name_list.length;
                Random rand = new Random();
                int sel = rand.nextInt(length);
                ret_url = banner_name_list[sel];
            }
            return ret_url;
        }
        public String getInterstitialBannerName() {
            String ret_url = null;
            if(interstitial_banner_name_list != null) {
                int length = interstitial_banner_name_list.length;
                Random rand = new Random();
                int sel = rand.nextInt(length);
                ret_url = interstitial_banner_name_list[sel];
            }
            return ret_url;
        }
        public int getAdType() {
            return ad_type;
        }
        public int getAdId() {
            return ad_id;
        }
        public String getTargetUrl() {
            return target_url;
        }
        public String getDefaultPackage() {
            return default_package;
        }
        public String getLaunchClass() {
            return launch_class;
        }
        /**
         * Returns the query part following the SDK's movie-link prefix when movie_url contains the
         * text movie_url, otherwise null; getMovieQuery appends further parameters to it.
         * movie_url must not be null.
         */
        public String getMovieUrlWithQuery() {
            String value = null;
            LogUtils.debug("movie_url = "+movie_url);
            String find = "valdelix://ext-app:80/movie?";
            if(movie_url.indexOf("movie_url") >= 0) {
                // indexOf plus the prefix length points just past the prefix.
                int index = movie_url.indexOf(find) + find.length();
                if(index > 0) {
                    value = movie_url.substring(index);
                }
                LogUtils.debug("query = "+value);
            }
            return value;
        }

        /**
         * Scans the query's &-separated parameters for the first one containing movie_url= and
         * URL-decodes its value as UTF-8, so movie_url=a%2Fb.mp4 yields a/b.mp4. Returns null when
         * there is no query or no such parameter.
         */
        public String getMovieUrl() {
            String value = getMovieUrlWithQuery();
            if(value != null) {
                String params[] = value.split("&");
                if(params != null) {
                    for(String param : params) {
                        try {
                            if(param.indexOf("movie_url=") >= 0) {
                                String find = "movie_url=";
                                int index = param.indexOf(find) + find.length();
                                if(index > 0) {
                                    String decoded = URLDecoder.decode(param.substring(index), "utf-8");
                                    LogUtils.debug("getMovieUrl = "+decoded);
                                    return decoded;
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    /* プライオリティコンパレータ */
    public static class OwnParseSpecComparator implements Comparator<OwnParseSpec> {
        /**
         * Ascending by priority: 1 when p1's priority is larger, 0 when equal, -1 otherwise, so
         * Collections.sort puts the lowest priority first.
         */
        public int compare(OwnParseSpec p1, OwnParseSpec p2) {
            return p1.priority > p2.priority ? 1 : p1.priority == p2.priority ? 0 : -1;
        }
    }

    /* オウンアド */
    public static class OwnParseSpec {
        /**
         * Display spec for one interstitial, tied to a list entry through ad_id_to. Both limits
         * default to 0, and with 0 checkPublication refuses every display count.
         */
        private int max_display_count_total = 0;
        private String last_update = null;
        private int installed_ad_display_flg = 0;
        private int max_display_count_daily = 0;
        /**
         * Weight in the interstitial priority lottery and the key OwnParseSpecComparator sorts on.
         */
        private int priority = 0;
        private int ad_id_to = 0;
        private String entry_date = null;
        private int ad_type = 0;
        /* 表示後に追加 */
        private int diplay_cnt = 0;
        public OwnParseSpec(){
        }
        /**
         * Same pattern as the list parser: a wrong type on a string key returns false and
         * AdjsonparseL14 leaves the spec out.
         */
        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("max_display_count_total")) this.max_display_count_total = json.optInt("max_display_count_total");
                if(json.has("last_update"))             this.last_update            = json.getString("last_update");
                if(json.has("installed_ad_display_flg"))this.installed_ad_display_flg= json.optInt("installed_ad_display_flg");
                if(json.has("max_display_count_daily")) this.max_display_count_daily= json.optInt("max_display_count_daily");
                if(json.has("priority"))                this.priority               = json.optInt("priority");
                if(json.has("ad_id_to"))                this.ad_id_to               = json.optInt("ad_id_to");
                if(json.has("entry_date"))              this.entry_date             = json.getString("entry_date");
                if(json.has("ad_type"))                 this.ad_type                = json.optInt("ad_type");
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        public int getDisplayCnt() {
            return diplay_cnt;
        }
        public void UpdateDisplayCnt(){
            diplay_cnt++;
        }
        /**
         * Allows a display only while the count is below both the total and the daily limit: total
         * 10, daily 3 and count 3 gives false. Callers pass the list entry's counter rather than
         * this spec's own.
         */
        public boolean checkPublication(int display_cnt) {
            boolean res = false;
            if((display_cnt < max_display_count_total)&&(display_cnt < max_display_count_daily)) {
                res = true;
            }
            else {
                res = false;
            }
            return res;
        }
        /**
         * Non-zero lets an already installed app still be shown while within the display limits.
         */
        public int getDisplayFlg() {
            return installed_ad_display_flg;
        }
        public int getAdType() {
            return ad_type;
        }
    }

    /* 広告モデル */
    public static class OwnParseAdModel {
        /**
         * Maps an ad model and location to the ad type shown there; getAdType scans every entry
         * and keeps the last match.
         */
        private int ad_model = 0;
        private String ad_location = null;
        private int ad_type = 0;
        private String last_update = null;
        private int delete_flg = 0;
        private String entry_date = null;
        private String carrier = null;
        private String category_id = null;
        private int ad_model_setting_id = 0;

        public OwnParseAdModel(){
        }
        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("ad_model"))                this.ad_model               = json.optInt("ad_model");
                if(json.has("ad_location"))             this.ad_location            = json.getString("ad_location");
                if(json.has("ad_type"))                 this.ad_type                = json.optInt("ad_type");
                if(json.has("last_update"))             this.last_update            = json.getString("last_update");
                if(json.has("delete_flg"))              this.delete_flg             = json.optInt("delete_flg");
                if(json.has("entry_date"))              this.entry_date             = json.getString("entry_date");
                if(json.has("carrier"))                 this.carrier                = json.getString("carrier");
                if(json.has("category_id"))             this.category_id            = json.getString("category_id");
                if(json.has("ad_model_setting_id"))     this.ad_model_setting_id    = json.optInt("ad_model_setting_id");
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        /**
         * Returns -1 when model or location differ; ad_location must have been parsed, since
         * equals is called on it.
         */
        public int getAdtype(int model,String location) {
            int type = -1;
            if((ad_model == model)&&(ad_location.equals(location))) {
                type = ad_type;
            }
            return type;
        }
    }

    /* バナー表示状態*/
    public static class OwnParseBannerDisplayStatus {
        /**
         * Per-ad-model display switch; getBannerDisplayStatus reads the status of the last entry
         * for a model, and callers treat 0 or a missing entry as off.
         */
        private String entry_date = null;
        private String category_id = null;
        private String last_update = null;
        private int delete_flg = 0;
        private int ad_model = 0;
        private int mng_id = 0;
        private int status = 0;
        public OwnParseBannerDisplayStatus(){
        }
        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("entry_date"))              this.entry_date             = json.getString("entry_date");
                if(json.has("category_id"))             this.category_id            = json.getString("category_id");
                if(json.has("last_update"))             this.last_update            = json.getString("last_update");
                if(json.has("delete_flg"))              this.delete_flg             = json.optInt("delete_flg");
                if(json.has("ad_model"))                this.ad_model               = json.optInt("ad_model");
                if(json.has("mng_id"))                  this.mng_id                 = json.optInt("mng_id");
                if(json.has("status"))                  this.status                 = json.optInt("status");
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        /**
         * Returns -1 for another model; getBannerDisplayStatus only calls it for matching models.
         */
        public int getAdStatus(int model) {
            int status = -1;
            if(ad_model == model) {
                status = this.status;
            }
            return status;
        }
        public int getAdMode() {
            return ad_model;
        }
    }

    /* 広告位置スペック */
    public static class OwnParseLocationSpec {
        /**
         * frequency_m of every frequency_n requests at this location may show an interstitial.
         * frequency_cnt is the position in the current cycle; it changes on each checkPublication
         * call and is saved and restored for the same day.
         */
        private int frequency_m = 0;
        private String entry_date = null;
        private int frequency_n = 0;
        private String category_id = null;
        private String last_update = null;
        private int ad_type = 0;
        private String ad_location = null;
        private int diplay_cnt = 0;
        private int frequency_cnt = 0;

        public OwnParseLocationSpec(){
        }

        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("frequency_m"))             this.frequency_m            = json.optInt("frequency_m");
                if(json.has("entry_date"))              this.entry_date             = json.getString("entry_date");
                if(json.has("frequency_n"))             this.frequency_n            = json.optInt("frequency_n");
                if(json.has("category_id"))             this.category_id            = json.getString("category_id");
                if(json.has("last_update"))             this.last_update            = json.getString("last_update");

                if(json.has("ad_type"))                 this.ad_type                = json.optInt("ad_type");
                if(json.has("ad_location"))             this.ad_location            = json.getString("ad_location");
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }
        public int getDisplayCnt() {
            return diplay_cnt;
        }
        public void UpdateDisplayCnt(){
            diplay_cnt++;
        }
        /**
         * ad_location must have been parsed, since equals is called on it.
         */
        public boolean checkMatchedLocation(String location){
            return ad_location.equals(location);
        }
        /**
         * Advances the cycle counter on every call, so calling it is not read-only. Zero in either
         * value always refuses.
         */
        public boolean checkPublication(){
            boolean ret = false;
            LogUtils.debug("     frequency_m = " + frequency_m);
            LogUtils.debug("     frequency_n = " + frequency_n);
            LogUtils.debug("     frequency_cnt = " + frequency_cnt);
            if((frequency_m == 0) || (frequency_n == 0)) {
                ret = false;
            }
            else if(frequency_n == frequency_m) {
                // Equal m and n always pass; the counter still runs and wraps after n+1 but does
                // not affect the result.
                ret = true;
                frequency_cnt++;
                if(frequency_cnt > frequency_n) {
                    frequency_cnt = 0;
                }
            }
            else {
                // The first m calls of each n-call cycle pass. With m=1 and n=3: counter 0 passes
                // (then 1), 1 fails (then 2), 2 fails (then 3, reset to 0), so one request in
                // three. When m is at least n every call passes.
                if(frequency_cnt >= frequency_m) {
                    ret = false;
                }
                else {
                    ret = true;
                }
                frequency_cnt++;
                if(frequency_cnt >= frequency_n) {
                    frequency_cnt = 0;
                }
            }
            return ret;
        }
        public int getAdType() {
            return ad_type;
        }
    }

    /* 推薦情報 */
    public static class OwnParseRecommendInfo {
        /**
         * Non-zero makes the targeted paths use the rate-weighted lottery instead of the uniform
         * or priority draw.
         */
        private int use_rate_flg = 0;

        public OwnParseRecommendInfo(){
        }

        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("use_rate_flg"))    this.use_rate_flg   = json.optInt("use_rate_flg");
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }
        public int getUseRateFlg() {
            return use_rate_flg;
        }
    }

    /* ターゲッティング情報 */
    public static class OwnParseTargetingInfo {
        /**
         * targeting_flg 0 bypasses targeting entirely; otherwise find_flg and display_flg must
         * both be non-zero before getAdDisplayStatus draws against the per-type rate in
         * levelRatingList.
         */
        private int targeting_flg = 0;
        private int find_flg = 0;
        private int display_flg = 0;
        private List<OwnParseLevelRating> levelRatingList = new ArrayList<OwnParseLevelRating>();
        private OwnParseExternalAd externalAdInfo = new OwnParseExternalAd();

        public OwnParseTargetingInfo(){
        }

        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("targeting_flg"))   this.targeting_flg = json.optInt("targeting_flg");
                if(json.has("find_flg"))        this.find_flg      = json.optInt("find_flg");
                if(json.has("display_flg"))     this.display_flg   = json.optInt("display_flg");

                // Rating entries that fail their own parse are skipped; the first entry per ad
                // type is the one the draw uses.
                if(json.has("level_rating_list")) {
                    JSONArray array = json.getJSONArray("level_rating_list");
                    if(array != null) {
                        LogUtils.debug("--------------------- level_rating_list jsonObject ---------------------");
                        int i;
                        for(i = 0; i<array.length(); i++) {
                            OwnParseLevelRating rating = new OwnParseLevelRating();
                            if(rating.parsejson(array.getJSONObject(i))) {
                                this.levelRatingList.add(rating);
                            }
                        }
                    }
                }
                // external_ad may be absent or JSON null; both leave externalAdInfo at its
                // defaults, which getExternalAdDisplayStatus reads as display off.
                if(json.has("external_ad")) {
                    if(!json.isNull("external_ad")){
                        JSONObject external_ad = json.getJSONObject("external_ad");
                        if(external_ad != null) {
                            this.externalAdInfo.parsejson(external_ad);
                        }
                    }
                }

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        public OwnParseExternalAd getOwnExternalAd() {
            return this.externalAdInfo;
        }
        public List<OwnParseLevelRating> getOwnLevelRatingList() {
            return this.levelRatingList;
        }

        public int getTargetingFlg() {
            return targeting_flg;
        }
        public int getFindFlg() {
            return find_flg;
        }
        public int getDisplayFlg() {
            return display_flg;
        }
    }
    /**
     * Same shape as the targeting block without the master flag; only getExternalAdDisplayStatus
     * reads it.
     */
    public static class OwnParseExternalAd {
        private int find_flg = 0;
        private int display_flg = 0;
        private List<OwnParseLevelRating> levelRatingList = new ArrayList<OwnParseLevelRating>();

        public OwnParseExternalAd(){
        }

        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("find_flg"))        this.find_flg      = json.optInt("find_flg");
                if(json.has("display_flg"))     this.display_flg   = json.optInt("display_flg");

                if(json.has("level_rating_list")) {
                    JSONArray array = json.getJSONArray("level_rating_list");
                    if(array != null) {
                        LogUtils.debug("--------------------- level_rating_list jsonObject ---------------------");
                        int i;
                        for(i = 0; i<array.length(); i++) {
                            OwnParseLevelRating rating = new OwnParseLevelRating();
                            if(rating.parsejson(array.getJSONObject(i))) {
                                this.levelRatingList.add(rating);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        public List<OwnParseLevelRating> getOwnLevelRatingList() {
            return this.levelRatingList;
        }

        public int getFindFlg() {
            return find_flg;
        }
        public int getDisplayFlg() {
            return display_flg;
        }
    }

    /**
     * Pairs an ad type with a rate; the draws multiply the rate by 100 and compare it with a
     * number from 0 to 10000, so 25.0 means roughly one chance in four.
     */
    public static class OwnParseLevelRating {
        private int ad_type = 0;
        private double rate = 0.0;

        public OwnParseLevelRating(){
        }

        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("ad_type"))         this.ad_type       = json.optInt("ad_type");
                if(json.has("rate"))            this.rate          = json.optDouble("rate");
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }
        public int getAdType() {
            return ad_type;
        }
        public double getRate() {
            return rate;
        }
    }

    /**
     * One file to fetch into the cache: url is the source, path the cache-relative target and
     * file_name the bare name getTemplateFileName matches on. status keeps the same object from
     * being downloaded twice at once.
     */
    public static class OwnParseUrl {
        private String path = null;
        private String file_name = null;
        private String url = null;

        /**
         * The numeric codes are only written to the log; the flow compares the enum values
         * themselves.
         */
        enum DlStatus {
            NOT_DOWNLOAD(0),
            NOW_DOWNLOAD(1),
            DOWNLOADED(2);
            private int status;
            private DlStatus(int st) {
                this.status=st;
            }
            public int GetStatus() {
                return this.status;
            }
        }
        private DlStatus status = DlStatus.NOT_DOWNLOAD;

        public OwnParseUrl(){
        }
        /**
         * Used for posters, movies and video-player parts, whose target paths the SDK builds under
         * res/, movie/ or the asset's own folder.
         */
        public OwnParseUrl(String _path,String _file_name,String _url){
            this.path = _path;
            this.file_name = _file_name;
            this.url = _url;
        }

        /**
         * A missing path stays null, and getTemplateFile then skips its cache-directory check for
         * this entry.
         */
        public boolean parsejson(JSONObject json){
            boolean ret = false;
            try {
                ret = true;
                if(json.has("path"))        this.path      = json.getString("path");
                if(json.has("file_name"))       this.file_name     = json.getString("file_name");
                if(json.has("url"))        this.url       = json.getString("url");
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }
        public String getUrl() {
            return this.url;
        }
        public String getPath() {
            return this.path;
        }
        public String getFileName() {
            return this.file_name;
        }
        public DlStatus GetDownloadStatus() {
            return this.status;
        }
        public void SetDownloadStatus(DlStatus nowDownload) {
            this.status = nowDownload;
        }
    }

    /**
     * Filled by AdjsonparseL14 in server order and emptied by clearAllData; the lotteries keep
     * references into it, so its entries' counters and picked variants are shared.
     */
    private static List<OwnParseList> OwnList = new ArrayList<OwnParseList>();
    private static List<OwnParseAdModel> OwnAdModel = new ArrayList<OwnParseAdModel>();
    private static List<OwnParseBannerDisplayStatus> OwnBanner = new ArrayList<OwnParseBannerDisplayStatus>();
    private static List<OwnParseSpec> OwnSpec = new ArrayList<OwnParseSpec>();
    private static List<OwnParseLocationSpec> OwnLocationSpec = new ArrayList<OwnParseLocationSpec>();
    /**
     * Single objects created at class load and refilled in place by AdjsonparseL14.
     */
    private static OwnParseRecommendInfo OwnRecommend = new OwnParseRecommendInfo();
    private static OwnParseTargetingInfo OwnTargeting = new OwnParseTargetingInfo();
    /**
     * Results of the latest lottery per type: the banner pick, the type-3 picks and the
     * interstitial picks. ad_type_5_spec is index-aligned with ad_type_5_list and holds null where
     * no spec names the ad. Readers must finish before the next lottery of the same type clears
     * them.
     */
    private static List<OwnParseList> ad_type_2_list = new ArrayList<OwnParseList>();
    private static List<OwnParseList> ad_type_3_list = new ArrayList<OwnParseList>();
    private static List<OwnParseList> ad_type_5_list = new ArrayList<OwnParseList>();
    private static List<OwnParseSpec> ad_type_5_spec = new ArrayList<OwnParseSpec>();
    /**
     * Template list from L-15; getTemplateFiles downloads it and getTemplateFileName searches it
     * in this order.
     */
    private static List<OwnParseUrl> OwnUrl = new ArrayList<ValdelixAdViewOwn.OwnParseUrl>();
    /**
     * Current impression id, renewed whenever a click link or movie query is built; the template
     * fill and the analysis reports that follow reuse it.
     */
    private static String impression_id = null;

    /**
     * initialize gates loadLotteryData; initialize_L14 and initialize_L15 make each parser run
     * once until clearAllData, or for L-15 a JSON failure, resets them.
     */
    private static boolean initialize = false;
    private static boolean initialize_L14 = false;
    private static boolean initialize_L15 = false;
    // json format
    private static String ad_id             = "";
    /**
     * Top-level L-14 values: ad_id becomes ad_id_from in click links, while NS, self and
     * country_code fill template placeholders. Starting as empty strings keeps replaceAll from
     * getting a null replacement before L-14 arrives.
     */
    private static String NS                = "";
    private static String self              = ""; 
    private static String country_code      = "";
    /**
     * Text form of the cache term in seconds, kept as received from the server.
     */
    private static String update_term_format_second = "";

    private ValdelixAdViewOwn() {
        /* singleton */
    }

    private static final ValdelixAdViewOwn instance = new ValdelixAdViewOwn();
    public static ValdelixAdViewOwn getInstance() {
        return ValdelixAdViewOwn.instance;
    }

    /**
     * Marks the data ready; loadLotteryData restores counters only while this flag is unset, so
     * restore first, then set it.
     */
    public static void setInitialized() {
        initialize = true;
    }
    public static boolean IsInitialize() {
        return initialize;
    }

    /**
     * Empties the parsed lists, deletes the files in the cache directory and resets all three
     * flags so the next L-14 and L-15 responses are parsed again. The recommend and targeting
     * objects and the lottery result lists keep their contents.
     */
    public static void clearAllData() {
        OwnList.clear();
        OwnAdModel.clear();
        OwnSpec.clear();
        OwnBanner.clear();
        OwnUrl.clear();
        OwnLocationSpec.clear();
        deleteAllAdFile();
        initialize = false;
        initialize_L14 = false;
        initialize_L15 = false;
    }

    /**
     * Drops only the cached raw responses; the parsed lists stay in memory.
     */
    public static void removeJsonCache() {
    	ValdelixCache.removeCache(L14_ADDATA_DISPLAY_FOR_KEY);
    	ValdelixCache.removeCache(L15_ADDATA_TEMPLATE_FOR_KEY);
    }

    /**
     * Removes everything inside the storage manager's cache directory while leaving the directory
     * itself, as deletefolder does.
     */
    public static void deleteAllAdFile() {
        String path = StorageFileManager.getCacheDir();
        deletefolder(path);
    }
    /**
     * Same as deleteAllAdFile but limited to the res/ subfolder where ad images are stored.
     */
    public static void deleteAllResource() {
        String path = StorageFileManager.getCacheDir() + "res/";
        deletefolder(path);
    }

    /* Json解析 */
    public static void AdjsonparseL14(JSONObject json, ValdelixNetworkHandler mNetworkHandler) {
        // Parses the L-14 response at most once per reset. A null response fails; a repeat call
        // after a parse reports success with a null result, so callers must not expect the JSON
        // back then. A full parse ends with image downloads and onSuccess carrying the response.
        if(json == null) {
            LogUtils.debug("########## Error : parase L-14 jsonObject is null. ##########");
            mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        } else if(initialize_L14) {
            LogUtils.debug("########## parase L-14 jsonObject is parsed. ##########");
            mNetworkHandler.onSuccess(null);
            return;
        } else {
            // Set before parsing so a repeat call returns early; the JSON failure path resets it
            // through clearAllData.
            initialize_L14 = true;
        }
        try {
        	LogUtils.debug("########## parase L-14 jsonObject start. ##########");

            if(json.has("ad_id")) ValdelixAdViewOwn.ad_id = json.getString("ad_id");
            if(json.has("NS")) ValdelixAdViewOwn.NS = json.getString("NS");
            if(json.has("self"))  ValdelixAdViewOwn.self = json.getString("self");
            if(json.has("country_code")) ValdelixAdViewOwn.country_code = json.getString("country_code");
            if(json.has("update_term_format_second")) {
            	ValdelixAdViewOwn.update_term_format_second = json.getString("update_term_format_second");
            }
            LogUtils.debug("########## parase L-14 update_term_format_second: "+ValdelixAdViewOwn.update_term_format_second);
            // When present, update_term_format_second replaces the expiry for both the JSON cache
            // and the storage manager and must be a decimal count of seconds for Long.valueOf:
            // 86400 sets a one-day term.
            if(!TextUtils.isEmpty(update_term_format_second))
            {
            	LogUtils.debug("########## CACHE TERM IN SECOND: "+ValdelixAdViewOwn.update_term_format_second);
            	_cacheExpireTerm = Long.valueOf(update_term_format_second);
            	StorageFileManager.setCacheExpireTerm(_cacheExpireTerm);
            }
            // The raw response is cached before any section is parsed, so it stays cached even if
            // parsing then fails.
            ValdelixCache.setCache(L14_ADDATA_DISPLAY_FOR_KEY, json, _cacheExpireTerm);
            
            // Sections are parsed in a fixed nesting: list, ad models, interstitial display specs,
            // location specs, recommend, targeting and banner status. org.json getters throw on a
            // missing or mistyped section, which the catch at the end turns into a full reset.
            JSONArray list_array = json.getJSONArray("list");
            if(list_array != null) {
                LogUtils.debug("--------------------- list jsonObject ---------------------");
                int i;
                for(i = 0; i<list_array.length(); i++) {
                    OwnParseList list = new OwnParseList();
                    // Entries that fail their own parse are skipped without failing the response;
                    // the rest keep server order, which getOwnParseList and the type-3 fallback
                    // rely on.
                    if(list.parsejson(list_array.getJSONObject(i))) {
                        OwnList.add(list);
                    }
                }
                JSONArray model_array = json.getJSONArray("ad_model_setting_list");
                if(model_array != null) {
                    LogUtils.debug("--------------------- admodel jsonObject ---------------------");
                    int i2;
                    for(i2 = 0; i2<model_array.length(); i2++) {
                        OwnParseAdModel model = new OwnParseAdModel();
                        if(model.parsejson(model_array.getJSONObject(i2))) {
                            OwnAdModel.add(model);
                        }
                    }
                    JSONObject spec_object = json.getJSONObject("interstitial_spec_list");
                    if(spec_object != null) {
                        LogUtils.debug("--------------------- spec jsonObject ---------------------");
                        JSONArray spec_array = spec_object.getJSONArray("ad_display_spec");
                        if(spec_array != null) {
                            int i3;
                            for(i3 = 0; i3<spec_array.length(); i3++) {
                                OwnParseSpec spec = new OwnParseSpec();
                                if(spec.parsejson(spec_array.getJSONObject(i3))) {
                                    OwnSpec.add(spec);
                                }
                            }
                            LogUtils.debug("--------------------- location spec jsonObject ---------------------");
                            spec_array = spec_object.getJSONArray("ad_location_display_spec");
                            if(spec_array != null) {

                                int i4;
                                for(i4 = 0; i4<spec_array.length(); i4++) {
                                    OwnParseLocationSpec locationspec = new OwnParseLocationSpec();
                                    if(locationspec.parsejson(spec_array.getJSONObject(i4))) {
                                        OwnLocationSpec.add(locationspec);
                                    }
                                }
                                LogUtils.debug("--------------------- recommend_info jsonObject ---------------------");
                                JSONObject info_object = json.getJSONObject("recommend_info");
                                if(info_object != null) {
                                    OwnRecommend.parsejson(info_object);
                                }else{
                                    LogUtils.debug("########## Error : parase L-14 jsonObject no recommend_info inferror. ##########");
                                    mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
                                    return;
                                }
                                LogUtils.debug("--------------------- targeting_info jsonObject ---------------------");
                                info_object = json.getJSONObject("targeting_info");
                                if(info_object != null) {
                                    OwnTargeting.parsejson(info_object);
                                }else{
                                    LogUtils.debug("########## Error : parase L-14 jsonObject no targeting_info inferror. ##########");
                                    mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
                                    return;
                                }
                                model_array = json.getJSONArray("banner_display_status_list");
                                if(model_array != null) {
                                    LogUtils.debug("--------------------- banner jsonObject ---------------------");
                                    for(i = 0; i<model_array.length(); i++) {
                                        OwnParseBannerDisplayStatus banner = new OwnParseBannerDisplayStatus();
                                        if(banner.parsejson(model_array.getJSONObject(i))) {
                                            OwnBanner.add(banner);
                                        }
                                    }
                                }else{
                                    LogUtils.debug("########## Error : parase L-14 jsonObject no banner_display_status_list error. ##########");
                                    mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
                                    return;
                                }
                                LogUtils.debug("########## parase L-14 jsonObject end. ##########");
                                // Runs only after every section is stored, because it sorts
                                // OwnSpec and reads each list entry's publication window.
                                LotteryDownloadAdData();
                                mNetworkHandler.onSuccess(json);
                            }else{
                                LogUtils.debug("########## Error : parase L-14 jsonObject no ad_location_display_spec error. ##########");
                                mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
                                return;
                            }
                        }else{
                            LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
                            mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
                            return;
                        }
                    }else{
                        LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
                        mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
                        return;
                    }
                }else{
                    LogUtils.debug("########## Error : parase L-14 jsonObject no ad_model_setting_list error. ##########");
                    mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
                    return;
                }
            }else{
                LogUtils.debug("########## Error : parase L-14 jsonObject no list error. ##########");
                mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }
        } catch (final JSONException e) {
            LogUtils.debug("########## Error : parase L-14 jsonObject error. ##########");
            LogUtils.printStackTrace(e);
            // A JSON error wipes everything parsed so far and the cache files, and resets the
            // flags so a later response can be parsed from scratch.
            clearAllData();
            mNetworkHandler.onFailure(e);
        }
    }

    /**
     * Parses the L-15 template list at most once per reset, with the same null and repeat handling
     * as L-14. The response is cached before the list is read, and a JSON failure resets
     * initialize_L15 so a later response is parsed again.
     */
    public static void AdjsonparseL15(JSONObject json, ValdelixNetworkHandler mNetworkHandler) {
    	LogUtils.debug("########## parase L-15 jsonObject start. ##########");
        if(json == null) {
            LogUtils.debug("########## Error : parase L-15 jsonObject is null. ##########");
            mNetworkHandler.onFailure(new ValdelixException(VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        } else if(initialize_L15) {
            LogUtils.debug("########## parase L-15 jsonObject is parsed. ##########");
            mNetworkHandler.onSuccess(null);
            return;
        } else {
            initialize_L15 = true;
        }

        ValdelixCache.setCache(L15_ADDATA_TEMPLATE_FOR_KEY, json, _cacheExpireTerm);
        try {
            LogUtils.debug("########## L-15 json : " + json.toString(4));
            JSONArray url_array = json.getJSONArray("list");
            int i;
            for(i = 0; i<url_array.length(); i++) {
                OwnParseUrl opu = new OwnParseUrl();
                if(opu.parsejson(url_array.getJSONObject(i))) {
                    OwnUrl.add(opu);
                }
            }
            LogUtils.debug("########## parase L-15 jsonObject end. ##########");
            mNetworkHandler.onSuccess(json);
        } catch (final JSONException e) {
            LogUtils.debug("########## Error : parase L-15 jsonObject error. ##########");
            LogUtils.printStackTrace(e);
            mNetworkHandler.onFailure(e);
            initialize_L15 = false;
        }
    }

    /* テンプレート取得 */
    public static void getTemplateFiles() {
        // Requests every L-15 file; getTemplateFile skips objects already downloading or
        // downloaded, so repeated calls only retry failed or new entries.
        if(OwnUrl.size() <= 0) {
            LogUtils.debug("########## no parase L-15 data. ##########");
            return;
        }
        int i;
        for(i = 0; i<OwnUrl.size(); i++) {
            getTemplateFile(OwnUrl.get(i));
        }
    }
    /**
     * Starts one asynchronous download into the cache under the entry's path, moving its status
     * from NOT_DOWNLOAD to NOW_DOWNLOAD and then to DOWNLOADED, or back to NOT_DOWNLOAD on
     * failure.
     */
    public static void getTemplateFile(final OwnParseUrl opu) {
        // Initialize runs on every request; if the manager still has no instance nothing is
        // fetched and the status stays NOT_DOWNLOAD.
        StorageFileManager.Initialize();
        if(StorageFileManager.getInstance() == null) {
            LogUtils.debug("########## StorageFileManager not Initialize. ##########");
            return;
        }
        if(opu.GetDownloadStatus() != OwnParseUrl.DlStatus.NOT_DOWNLOAD) {
            LogUtils.debug("########## getTemplateFile Status" + opu.GetDownloadStatus().GetStatus() + " . ##########");
            return;
        }
        // Server-supplied paths must resolve inside the cache directory; a null path skips this
        // check.
        if(opu.getPath() != null && !isInsideCacheDir(opu.getPath())) {
            LogUtils.debug("########## getTemplateFile invalid path : " + opu.getPath() + " ##########");
            return;
        }
        // Marked before the request so a second call on the same object is ignored while this one
        // runs; onFailed sets it back so a later call retries.
        opu.SetDownloadStatus(OwnParseUrl.DlStatus.NOW_DOWNLOAD);
        StorageFileManager.getFile(opu.getUrl(), opu.getPath(), new StorageFileManager.StorageManagerHandler() {
            @Override
            public void onFinished(String url, String filename) {
                LogUtils.debug("getFile OK URL : " + url);
                LogUtils.debug("getFile OK LOCAL : " + filename);
                opu.SetDownloadStatus(OwnParseUrl.DlStatus.DOWNLOADED);
            }

            @Override
            public void onFailed(String url, Exception e) {
                LogUtils.debug("getFile Failed : " + url);
                opu.SetDownloadStatus(OwnParseUrl.DlStatus.NOT_DOWNLOAD);
            }
        });
    }

    /**
     * Resolves both the cache directory and the target to canonical paths, which removes ..
     * segments and follows links, then requires the target to lie under the directory: res/a.png
     * passes, ../a.png does not.
     */
    private static boolean isInsideCacheDir(String relativePath) {
        try {
            File base = new File(StorageFileManager.getCacheDirPath()).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator keeps a sibling such as cache2 from passing the prefix test
            // for cache; it also makes an empty path, which resolves to the directory itself,
            // return false.
            if(!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
            return false;
        }
    }

    /*テンプレートファイル置き換え */
    public static void ReplaceTemplateFile(String filename,String apps, AdVerticalAlign vAlign, int adModel, String adLocation) {
        // Fills placeholders in a cached HTML template and writes the result next to it with a
        // leading underscore, leaving the template unchanged for reuse. Read and write failures
        // are only logged.
        String filepath = StorageFileManager.getCacheDirPath() + "/" + filename;
        // Only an existing file whose name ends in html is processed; anything else returns
        // without writing, leaving any earlier output file in place.
        File file = new File(filepath);

        // ファイル存在チェック
        if((file != null)&&(file.exists())&&(filepath.endsWith("html"))) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedReader in = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder data = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are rejoined with CRLF whatever the original endings were, and the
                    // platform default charset is used for reading and writing.
                    data.append(line).append("\r\n");
                }
                in.close();
                fileInputStream.close();
                String repby = data.toString();

                String path = "file://"+StorageFileManager.getCacheDirPath();
                // SDK_PATH lets the template load downloaded res/ images and player assets through
                // file URLs.
                repby = repby.replaceAll("\\[\\[SDK_PATH\\]\\]",path);

                // The remaining replaceAll calls treat $ and backslash in the replacement text
                // specially, so the values substituted must not rely on those characters
                // literally.
                repby = repby.replaceAll("\\[\\[BASE_URL\\]\\]", ValdelixSettings.getEnvironment().getURL());

                // SDK_APPS is replaced literally, so $ and backslashes inside the JSON survive;
                // when apps is null the placeholder stays in the output.
                if(apps!=null){
                    // Line breaks in the JSON become the two characters backslash and n, so the
                    // inserted text has no raw line breaks.
                    apps = apps.replaceAll("\r\n","\n");
                    apps = apps.replaceAll("[\n|\r]","\\\\n");
                    repby = repby.replace("[[SDK_APPS]]",apps);
                }
                path = "";
                // A null alignment falls back to TOP.
                if(vAlign!=null){
                    repby = repby.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(vAlign.getAlign()));
                }else{
                    repby = repby.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(AdVerticalAlign.TOP.getAlign()));
                }
                // Environment label: RELEASE gives release, DEVELOP and STAGING their own names,
                // and any other environment gives sandbox.
                if(ValdelixSettings.getEnvironment() == Environment.RELEASE)   path = "release";
                else  path = "sandbox";

                if(ValdelixSettings.getEnvironment() == Environment.DEVELOP)   path = "develop";
                if(ValdelixSettings.getEnvironment() == Environment.STAGING)   path = "staging";

                repby = repby.replaceAll("\\[\\[APPLILINK_ENV\\]\\]",path);
                repby = repby.replaceAll("\\[\\[COUNTRY_CODE\\]\\]", country_code);
                // impression_id must already be set, which getJSONData does through
                // CreateTargetURL; replaceAll throws on a null replacement.
                repby = repby.replaceAll("\\[\\[IMPRESSION_ID\\]\\]", impression_id);
                repby = repby.replaceAll("\\[\\[NS\\]\\]", NS);
                repby = repby.replaceAll("\\[\\[AD_MODEL\\]\\]", String.valueOf(adModel));
                repby = repby.replaceAll("\\[\\[AD_LOCATION\\]\\]", adLocation);
                repby = repby.replaceAll("\\[\\[SELF\\]\\]", self);

                try {
                    // The caller's returned URL points at this underscore file in the same cache
                    // folder.
                    filepath = StorageFileManager.getCacheDirPath() + "/_" + filename;

                    File file2 = new File(filepath);
                    if(file2.exists()) {
                        file2.delete();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(filepath);
                    OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream);
                    osw.write(repby);
                    osw.flush();
                    osw.close();

                    // 置き換え後のファイルをメディアスキャンに登録する
                    if(StorageFileManager.IsDebug()) {
                        // Only in the storage manager's debug mode is the output announced to the
                        // media scanner; the completion callback does nothing.
                        MediaScannerConnection.scanFile(ValdelixSettings.getContext(), new String[]{filepath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                    }
                    LogUtils.debug("Template size : " + repby.length());
                    LogUtils.debug("Template Replace ok : " + filepath);
                } catch (FileNotFoundException e) {
                    // Write failures are only logged; callers build the output URL regardless, so
                    // it may point at an older or missing file.
                    LogUtils.debug("########## Replace Write Error : File Not Found. ##########");
                    LogUtils.printStackTrace(e);
                    return;
                } catch (IOException e) {
                    LogUtils.debug("########## Replace Write Error : File IO Error. ##########");
                    LogUtils.printStackTrace(e);
                    return;
                }
            } catch (FileNotFoundException e) {
                LogUtils.debug("########## Replace Error : File Not Found. ##########");
                LogUtils.printStackTrace(e);
                return;
            } catch (IOException e) {
                LogUtils.debug("########## Replace Error : File IO Error. ##########");
                LogUtils.printStackTrace(e);
                return;
            }
        }
    }

    /**
     * Json期限切れ削除
     */
    public static void RemoveExpiredData() {
        // Same as clearAllData; the cached raw JSON is not removed here (see removeJsonCache).
        clearAllData();
    }

    /**
     * ネイティブ広告抽選後の広告データを取得
     */
    public static void LotteryDownloadAdData() {
        // リスト生成
        if(OwnSpec.size() > 1) {
            // Sorts the shared OwnSpec list in place, lowest priority first; the interstitial
            // lotteries scan it in this order, and where several specs share an ad_id_to the last
            // one in this order is the one stored in ad_type_5_spec.
            Collections.sort(OwnSpec, new OwnParseSpecComparator());
        }

        // Parallel lists: dl_name[k] is the local file name for dl_list[k].
        List<String> dl_list = new ArrayList<String>();
        List<String> dl_name = new ArrayList<String>();

        int i;
        for(i=0; i<OwnList.size(); i++) {
            String[] banner = null;
            String[] banner_file = null;
            // Only banner and interstitial entries have images fetched here; every other type is
            // skipped.
            if(OwnList.get(i).getAdType() == AdType.BANNER.getType()) {
                if(OwnList.get(i).banner_url_list != null) {
                    banner = OwnList.get(i).banner_url_list.clone();
                    // Cloning both arrays together keeps URLs and names index-aligned for this
                    // pass.
                    banner_file = OwnList.get(i).banner_name_list.clone();
                }
            }
            else if(OwnList.get(i).getAdType() == AdType.INTERSTITIAL.getType()) {
                if(OwnList.get(i).interstitial_banner_url_list != null) {
                    banner = OwnList.get(i).interstitial_banner_url_list.clone();
                    banner_file = OwnList.get(i).interstitial_banner_name_list.clone();
                }
            }
            else {
                continue;
            }
            // Only ads inside their publication window contribute, installed or not; a URL already
            // queued by another ad is not queued again, so its first ad's name decides the file.
            if(OwnList.get(i).checkPublication(true) && (banner != null)) {
                for(int k=0; k<banner.length; k++) {
                    boolean al_exist = false;
                    for(int j=0; j<dl_list.size(); j++) {
                        if(dl_list.get(j).equals(banner[k])) {
                            al_exist = true;
                            break;
                        }
                    }
                    if(al_exist == false) {
                        dl_list.add(banner[k]);
                        dl_name.add(banner_file[k]);
                    }
                }
            }
        }
        // ダウンロード開始
        for(i=0; i<dl_list.size(); i++) {
            // Each image goes to res/<name>, where getJSONData's file URLs point; completion is
            // ignored and failures are only logged.
            StorageFileManager.getFile(dl_list.get(i), "res/" + dl_name.get(i), new StorageFileManager.StorageManagerHandler() {
                @Override
                public void onFinished(String url, String filename) {
                }

                @Override
                public void onFailed(String url, Exception e) {
                    LogUtils.debug("getFile Failed : " + url);
                    LogUtils.printStackTrace(e);
                }
            });

        }
    }

    /**
     * Builds the SDK link placed in target_url: main endpoint, analysis sub-endpoint and click
     * parameters. Returns an empty string when encoding fails.
     */
    public static String CreateTargetURL(OwnParseList parse_status, int ad_model, String ad_location, int index,boolean isAdArea) {
        String ret_url = "";
        // Every call renews the class-wide impression id, so this link's id is also the one later
        // template fills and reports use until the next call.
        generateImpressionId();

        try {
            String url = "";
            String suburl = "";
            String param = "";
            // Installed apps get the start-app endpoint and others the click-registration
            // endpoint; isAdArea does not change the choice.
            boolean install = Utils.isInstalledAppli(parse_status.default_package);
            if(install) {
                if(isAdArea){
                    url = ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
                }
                else {
                    url = ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
                }
            }
            else {
                url = ValdelixApiUrl.URL.RECOMMEND_L5_APP_CLICK_REGIST.getUrl();
            }
            suburl = ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();
            // ad_id_from is the top-level L-14 ad_id and ad_id_to this entry's own id.
            param += "&ad_id_from="+ad_id;
            param += "&ad_id_to="+parse_status.ad_id;
            param += "&is_sdk=1";
            param += "&ad_type="+parse_status.ad_type;
            param += "&ad_model="+ad_model;
            param += "&system=ad";
            param += "&impression_id="+impression_id;
            param += "&ad_location="+ad_location;
            param += "&appli_id_to="+parse_status.appli_id;
            String creative_id;
            // creative_id follows the ad type: banner name for banners, icon name for type 3,
            // interstitial banner name otherwise, all taken from the variant getJSONData just
            // picked.
            if(parse_status.ad_type == AdType.BANNER.getType()) {
                creative_id = parse_status.banner_name;
            }
            else if(parse_status.ad_type == 3) {
                creative_id = parse_status.banner_icon_name;
            }
            else {
                creative_id = parse_status.interstitial_banner_name;
            }
            param += "&creative_id="+creative_id;
            param += "&display_number="+index;
            param += "&incentive_type="+parse_status.incentive_type;
            if(install){
                param += "&install_flg=1"; //インストール済み
            }else{
                param += "&install_flg=0"; //未インストール
            }
            // url, suburl and the whole parameter string are each encoded on their own, and the
            // encoded parameters follow the encoded suburl directly, so &is_sdk=1 arrives as
            // %26is_sdk%3D1 inside the suburl value.
            String enc_url = URLEncoder.encode(url, "UTF-8");
            String enc_suburl = URLEncoder.encode(suburl,"UTF-8");
            String enc_param = URLEncoder.encode(param,"UTF-8");
            ret_url = "valdelix://ext-app:80/send?url="+enc_url+"&suburl="+enc_suburl+enc_param;
            LogUtils.debug("Create Link URL : "+ret_url);
            LogUtils.debug("Create Link MAIN : "+url);
            LogUtils.debug("Create Link SUB : "+suburl);
            LogUtils.debug("Create Link PARAM : "+param);
        } catch (UnsupportedEncodingException e1) {
            LogUtils.debug("########## Error : URL Encord Error. ##########");
            LogUtils.printStackTrace(e1);
        }
            
        return ret_url;
    }

    public static void generateImpressionId() {
        // Stored in the shared field, overwriting the previous id.
        impression_id = Utils.getImpressionId();
    }

    /**
     * Returns the status of the last entry for the model, or 0 when none exists; callers treat 0
     * as display off.
     */
    public static int getBannerDisplayStatus(int ad_model) {
        int i;
        int status = 0;
        for(i=0; i<OwnBanner.size(); i++) {
            if(OwnBanner.get(i).getAdMode() == ad_model) {
                status = OwnBanner.get(i).getAdStatus(ad_model);
            }
        }
        return status;
    }
    /**
     * Returns the type of the last entry matching model and location, or 0 when none matches,
     * which callers treat as no ad.
     */
    public static int getAdType(int ad_model,String location) {
        int ad_type = 0;
        int i;
        for(i=0; i<OwnAdModel.size(); i++) {
            int ret = OwnAdModel.get(i).getAdtype(ad_model,location);
            if(ret != -1) {
                ad_type = ret;
            }
        }
        return ad_type;
    }

    /**
     * Uniform lottery over published ads of one type; returns the picks or null when there is
     * nothing to show. ad_flg comes from the targeting draw and narrows the pool when false.
     * Banner and type-3 picks are also copied into ad_type_2_list and ad_type_3_list for the
     * display report.
     */
    public static List<OwnParseList> getLotteryAdData(final int ad_type, boolean ad_flg) {
        List<OwnParseList> plist = new ArrayList<OwnParseList>();
        List<OwnParseList> lotterylist = new ArrayList<OwnParseList>();
        int lottery_max = 4;
        int i;
        // Unknown types return null. Only the banner type and type 3 get a draw below, so for any
        // other accepted type plist stays empty and the final size check returns null.
        if((ad_type == 2) || (ad_type == 3) || (ad_type == 5) || (ad_type == 1) || (ad_type == 4)) {
            // OK Pattern
        }
        else {
            LogUtils.debug("########## Error : Not Match ad_type ");
            plist = null;
            return plist;
        }
        boolean isVisibleInstalledApps = true;
        for(i=0; i<OwnList.size(); i++) {
            boolean exist_flg = false;
            if(OwnList.get(i).checkPublication(isVisibleInstalledApps) && (OwnList.get(i).getAdType() == ad_type)) {
                // With ad_flg every published ad of the type qualifies; without it only banners
                // with _targeting_disp_flg 1 do, so other types get an empty pool and null.
                if(ad_flg) {
                    exist_flg = true;
                }
                else if(!ad_flg && (ad_type == AdType.BANNER.getType()) && (OwnList.get(i)._targeting_disp_flg == 1)) {
                    exist_flg = true;
                }
            }
            if(exist_flg) {
                lotterylist.add(OwnList.get(i));
            }
        }

        if(lotterylist.size() <= 0) {
            LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
            LogUtils.debug("########## Error : Not Match ad_type list num : num = " + lotterylist.size());
            plist = null;
            return plist;
        }

        Random rnd = new Random();
        int hit;
        int cnt = 0;
        int idx;
        // Banner: one uniform pick; the pool holds only this type, so the first draw succeeds.
        if(ad_type == AdType.BANNER.getType()) {
            ad_type_2_list.clear();
            lottery_max = 1;
            do {
                idx = rnd.nextInt(lotterylist.size());
                LogUtils.debug("########## idxcout:= " + idx);
                if(lotterylist.get(idx).getAdType() == ad_type) {
                    plist.add(lotterylist.get(idx));
                    ad_type_2_list.add(lotterylist.get(idx));
                    break;
                }
            } while(++cnt < 1000);
        }
        else if(ad_type == 3) {
            // Type 3: up to four distinct ad_ids drawn uniformly, fewer when the pool is smaller.
            // Entries sharing an ad_id count once, so a pool of four entries with three distinct
            // ids never reaches four and ends in the fallback after 1000 draws.
            if(lotterylist.size() < lottery_max) {
                lottery_max = lotterylist.size();
            }
            ad_type_3_list.clear();
            do {
                idx = rnd.nextInt(lotterylist.size());
                if(lotterylist.get(idx).getAdType() == ad_type) {
                    hit = 0;
                    for(i=0; i<plist.size(); i++) {
                        if(plist.get(i).getAdId() == lotterylist.get(idx).getAdId()) {
                            hit = 1;
                        }
                    }
                    if(hit == 0) {
                        plist.add(lotterylist.get(idx));
                        ad_type_3_list.add(lotterylist.get(idx));
                    }
                    if(plist.size() >= lottery_max) {
                        break;
                    }
                }
            } while(++cnt < 1000);
            // After 1000 draws the first lottery_max pool entries are taken in list order and cnt
            // is reset so the final check accepts them.
            if(cnt >= 1000) {
                // タイムアウト防止
                cnt = 0;
                plist.clear();
                ad_type_3_list.clear();
                for(i=0; i<lotterylist.size(); i++) {
                    if(i < lottery_max) {
                        plist.add(lotterylist.get(i));
                        ad_type_3_list.add(lotterylist.get(i));
                    }
                }
            }
        }

        // Null when the draw did not fill lottery_max.
        if((cnt >= 1000) || (plist.size() < lottery_max)) {
            LogUtils.debug("########## Error : Lottery Count Over ");
            plist = null;
            return plist;
        }

        return plist;
    }
    /**
     * Priority-weighted draw among eligible interstitials; returns an index into ad_type_5_list,
     * which it refills along with ad_type_5_spec, or -1 when none qualifies. The chosen entry's
     * display count is raised.
     */
    public static int getLotteryInterstitialAdData(int ad_type) {
        int i;
        ad_type_5_list.clear();
        ad_type_5_spec.clear();
        List<OwnParseList> plist = new ArrayList<OwnParseList>();
        for(i=0; i<OwnList.size(); i++) {
            // Pool: published interstitials, with installation ignored at this step; each matching
            // spec first sets the entry's priority to its own.
            if((OwnList.get(i).getAdType() == AdType.INTERSTITIAL.getType()) &&  OwnList.get(i).checkPublication(true)) {
                int j;
                boolean display_flg = false;
                for(j=0; j<OwnSpec.size(); j++) {
                    if((OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to)) {
                        OwnList.get(i).setPriority(OwnSpec.get(j).priority);
                        // display_flg turns true when a matching spec is within its limits and
                        // allows installed apps; it matters only for installed apps, because
                        // uninstalled ones are added whatever the limits say.
                        if(!OwnSpec.get(j).checkPublication(OwnList.get(i).getDisplayCnt())) {
                            // 表示可能回数を超えた場合
                            LogUtils.debug("Max Display Count Over");
                        }
                        else if(OwnSpec.get(j).getDisplayFlg() != 0) {
                            // 表示回数上限内でインストール済みアプリも表示する場合
                            LogUtils.debug("installed Display");
                            display_flg = true;
                        }
                    }
                }
                if(!OwnList.get(i).checkInstall() || (OwnList.get(i).checkInstall() && display_flg)) {
                    plist.add(OwnList.get(i));
                    ad_type_5_list.add(OwnList.get(i));
                    OwnParseSpec spec = null;
                    for(j=0; j<OwnSpec.size(); j++) {
                        if((OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to)) {
                            spec = OwnSpec.get(j);
                        }
                    }
                    // Keeps ad_type_5_spec index-aligned with ad_type_5_list; null when no spec
                    // names this ad.
                    ad_type_5_spec.add(spec);
                }
            }
        }
        int index;
        if(plist.size() <= 0) {
            index = -1;
            return index;
        }

        // Priorities become running totals: spec priorities 10 and 30 leave totals 10 and 40 on
        // the entries, and a null spec adds nothing.
        int total = 0;
        for(i=0; i<ad_type_5_list.size(); i++) {
            if(ad_type_5_spec.get(i) != null) {
                total += ad_type_5_spec.get(i).priority;
            }
            ad_type_5_list.get(i).setPriority(total);
        }
        Random rnd = new Random();
        // num is drawn from 0 to total-1, or is 0 when all weights are zero.
        int num = (total > 0) ? rnd.nextInt(total) : 0;
        int j;
        int max,min;
        index = 0;
        // An entry wins when num lies in [total before it, its total]; the loop keeps the last
        // match, so a shared boundary goes to the later entry: with totals 10 and 40, num 9 picks
        // index 0 and num 10 picks index 1. An entry without a spec gets a range starting at 0.
        for(j=0; j<ad_type_5_list.size(); j++) {
            max = ad_type_5_list.get(j).getPriority();
            min = 0;
            if(ad_type_5_spec.get(j) != null) {
                min = max - ad_type_5_spec.get(j).priority;
            }
            if((min <= num) && (max >= num)) {
                index = j;
            }
        }
        if(index >= ad_type_5_list.size()) {
            index = ad_type_5_list.size() - 1;
        }
        if(index >= plist.size()) {
            index = plist.size() - 1;
        }
        // Every list entry with the chosen ad_id has its display count raised, counting this
        // display against the spec limits.
        for(j=0; j<OwnList.size(); j++) {
            if(OwnList.get(j).getAdId() == ad_type_5_list.get(index).getAdId()) {
                OwnList.get(j).UpdateDisplayCnt();
            }
        }
        return index;
    }
    /**
     * Rate-weighted lottery over published ads of one type, each weighted by rate×100 truncated.
     * Banners and interstitials get one pick (interstitials also fill ad_type_5_list and
     * ad_type_5_spec); type 3 gets up to four without replacement. Returns null when nothing can
     * be drawn.
     */
    public static List<OwnParseList> getLotteryRateAdData(int ad_type) {
        List<OwnParseList> plist = new ArrayList<OwnParseList>();
        List<OwnParseList> lotterylist = new ArrayList<OwnParseList>();
        int lottery_max = 4;
        if((ad_type == 2) || (ad_type == 3) || (ad_type == 5) || (ad_type ==1) || (ad_type ==4)) {
            // OK Pattern
        }
        else {
            LogUtils.debug("########## Error : Not Match ad_type ");
            plist = null;
            return plist;
        }
        boolean isVisibleInstalledApps = true;
        int i;
        for(i=0; i<OwnList.size(); i++) {
            boolean exist_flg = false;
            if(OwnList.get(i).checkPublication(isVisibleInstalledApps) && (OwnList.get(i).getAdType() == ad_type)) {
                exist_flg = true;
            }
            if(exist_flg) {
                lotterylist.add(OwnList.get(i));
            }
        }
        if(lotterylist.size() <= 0) {
            LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
            LogUtils.debug("########## Error : Not Match ad_type list num : num = " + lotterylist.size());
            plist = null;
            return plist;
        }

        // Weights are rate×100 truncated: rates 0.5, 0.3 and 0.2 give 50, 30 and 20, so max is
        // 100.
        int max = 0;
        for(i=0; i<lotterylist.size(); i++) {
            double drate = lotterylist.get(i).getRate()*100;
            max+=(int)drate;
        }
        Random rnd = new Random();
        int idx;
        int cnt = 0;
        if(ad_type == AdType.BANNER.getType()) {
            ad_type_2_list.clear();
            lottery_max = 1;
            do {
                // A draw returns -1 only when max is zero or less; the banner and interstitial
                // loops then run out their 1000 tries and return null.
                idx = getLotteryRateAdDataIndex(lotterylist, rnd, max);
                LogUtils.debug("########## c"+idx);
                if(idx >= 0) {
                    plist.add(lotterylist.get(idx));
                    ad_type_2_list.add(lotterylist.get(idx));
                    break;
                }
            } while(++cnt < 1000);
        }
        else if(ad_type == AdType.INTERSTITIAL.getType()) {
            ad_type_5_list.clear();
            ad_type_5_spec.clear();
            lottery_max = 1;
            do {
                idx = getLotteryRateAdDataIndex(lotterylist, rnd, max);
                if(idx >= 0) {
                    plist.add(lotterylist.get(idx));
                    ad_type_5_list.add(lotterylist.get(idx));
                    int j;
                    OwnParseSpec spec = null;
                    for(j=0; j<OwnSpec.size(); j++) {
                        // Keeps the last spec whose ad_id_to matches in OwnSpec's current order,
                        // or null; this path does not raise the display count.
                        if(ad_type_5_list.get(0).getAdId() == OwnSpec.get(j).ad_id_to) {
                            spec = OwnSpec.get(j);
                        }
                    }
                    ad_type_5_spec.add(spec);
                    break;
                }
            } while(++cnt < 1000);
        }
        else if(ad_type == 3) {
            if(lotterylist.size() < lottery_max) {
                lottery_max = lotterylist.size();
            }
            ad_type_3_list.clear();
            do {
                idx = getLotteryRateAdDataIndex(lotterylist, rnd, max);
                if(idx >= 0) {
                    int hit = 0;
                    for(i=0; i<plist.size(); i++) {
                        if(plist.get(i).getAdId() == lotterylist.get(idx).getAdId()) {
                            hit = 1;
                        }
                    }
                    if(hit == 0) {
                        plist.add(lotterylist.get(idx));
                        ad_type_3_list.add(lotterylist.get(idx));
                    }
                    if(plist.size() >= lottery_max) {
                        break;
                    }
                    if(++cnt >= 1000) {
                        break;
                    }
                    // The hit leaves the local pool and the weights are summed again, so later
                    // draws cannot repeat it; the loop ends when four (or the pool size) are
                    // chosen, after 1000 hits, or when the remaining weight is zero.
                    lotterylist.remove(idx);
                    max = 0;
                    for(i=0; i<lotterylist.size(); i++) {
                        double drate = lotterylist.get(i).getRate()*100;
                        max+=(int)drate;
                    }
                    if(max <= 0) {
                        break;
                    }
                }
            } while(true);
        }

        // Null when fewer ads were drawn than lottery_max.
        if((cnt >= 1000) || (plist.size() < lottery_max)) {
            LogUtils.debug("########## Error : Lottery Count Over ");
            plist = null;
            return plist;
        }

        return plist;
    }
    /**
     * Weighted pick: hit is drawn from 0 to max-1 and the first index whose running weight exceeds
     * it wins; with weights 50, 30 and 20 and hit 60 the sums are 50 then 80, so index 1. max must
     * equal the list's weight sum for every entry to be reachable; max at or below 0 returns -1.
     */
    private static int getLotteryRateAdDataIndex(List<OwnParseList> list,Random rnd, int max) {
        if(max <= 0) {
            return -1;
        }
        int index = -1;
        int i;
        int hit = rnd.nextInt(max);
        int sum = 0;
        for(i=0; i<list.size(); i++) {
            double drate = list.get(i).getRate()*100;
            sum += (int)drate;
            LogUtils.debug("########## a"+sum);
            if(sum > hit) {
                LogUtils.debug("########## b "+hit);
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Finds the first cached template for a type: the file must exist, end in html, lie inside the
     * cache directory and contain the decimal type in its name. Returns an empty string when none
     * does.
     */
    public static String getTemplateFileName(int ad_type) {
        int i;
        String ret = "";
        for(i=0; i<OwnUrl.size(); i++) {
            // Stops checking once a name longer than one character is found, so the first match in
            // L-15 order wins.
            if(ret.length() <= 1) {
                String file = OwnUrl.get(i).getFileName();
                File template_file = new File(StorageFileManager.getCacheDirPath() + "/" + file);
                if((file != null) && (template_file != null) && (template_file.exists()) && file.endsWith("html") && isInsideCacheDir(file)) {
                    // A substring test on the decimal type: for type 3, tpl_3.html qualifies.
                    if(file.matches(".*"+String.valueOf(ad_type)+".*")) {
                        ret = file;
                    }
                }
                LogUtils.debug("template file : " + StorageFileManager.getCacheDirPath() + "/" + file);
            }
        }
        if(ret.length() <= 1) {
            LogUtils.debug("########## Error : Not Open Templeate File  ad_type = " + ad_type);
        }
        return ret;
    }

    /**
     * Produces the file URL of a filled ad-area template for one model and location, then reports
     * the display and saves counters. Every no-ad case reports success with an empty URL rather
     * than a failure.
     */
    public static void getOpenAdAreaUrl(final int ad_model,final String ad_location, final AdVerticalAlign vAlign, final ValdelixNetworkHandler handler) {
        String url = "";

        // An empty URL through onSuccess means nothing to show here.
        if(getBannerDisplayStatus(ad_model) == 0) {
            LogUtils.debug("########## Error : Not Match BannerDisplay Status. ad_model = " + ad_model);
            handler.onSuccess(url);
            return;
        }

        int ad_type = getAdType(ad_model,ad_location);
        if(ad_type == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
            handler.onSuccess(url);
            return;
        }

        List<OwnParseList> plist = null;

        // Without targeting every published ad of the type is eligible. With it, the per-type draw
        // in getAdDisplayStatus decides: on a hit recommend's use_rate_flg selects the uniform or
        // the rate lottery; on a miss only targeted banners may be shown.
        if(OwnTargeting.getTargetingFlg() == 0) {
            // ターゲティング無効
            LogUtils.debug("########## Invalid Targeting Flg ");
            plist = getLotteryAdData(ad_type, true);
        }
        else {
            boolean ad_flg = getAdDisplayStatus(ad_type);
            if(ad_flg) {
                if(OwnRecommend.getUseRateFlg() == 0) {
                    plist = getLotteryAdData(ad_type, ad_flg);
                }
                else {
                    plist = getLotteryRateAdData(ad_type);
                }
            }
            else {
                plist = getLotteryAdData(ad_type, ad_flg);
            }
        }

        if(plist == null) {
            LogUtils.debug("########## Error : Not Match ad_type to list. ad_model = " + ad_model);
            handler.onSuccess(url);
            return;
        }

        // May be empty when no matching template is cached.
        String filename = getTemplateFileName(ad_type);

        // テンプレートに埋め込むアプリ情報のJSON配列を作成
        String apps = "[";
        int i;
        // Each ad gets its 1-based position as display_number; building it also picks variants and
        // renews the impression id, so the template and the report below use the last ad's id.
        for(i = 0; i < plist.size(); i++) {
            if(i >= 1) {
                apps += ",";
            }
            apps += plist.get(i).getJSONData(ad_model, ad_location, i + 1, true);
        }
        apps += "]";

        // Filled only after the apps JSON exists, since both the text and impression_id must be
        // set first.
        ReplaceTemplateFile(filename,apps,vAlign,ad_model,ad_location);
        url = "file://" + StorageFileManager.getCacheDirPath() + "/_" + filename;
        // The URL goes back to the caller before the display report is sent and the counters
        // saved.
        handler.onSuccess(url);

        // Reports whatever the lottery just left in ad_type_2_list or ad_type_3_list.
        sendAdAreaDisplayData(ad_type, ad_model,ad_location);

        // Persists counters even though this path changes none, keeping the saved date current.
        saveLotteryData();
    }

    /**
     * Reports a shown banner or type-3 set: posts the ad ids to the L-12 read-registration
     * endpoint and passes per-ad app ids, encoded creative names, incentive types and install
     * flags to the analysis module. Types other than 2 and 3 return at once. Both requests only
     * log or ignore their results.
     */
    public static void sendAdAreaDisplayData(int ad_type,int ad_model,String ad_location)
    {
        List<String> appli_id_to_list = new ArrayList<String>();
        List<String> creative_id_list = new ArrayList<String>();
        List<String> incentive_type_list = new ArrayList<String>();
        List<String> install_flg_list = new ArrayList<String>();
        String url = "";
        if((ad_type == 2) || (ad_type == 3)) {
        	 // OK Pattern
        }
        else {
            LogUtils.debug("-- sendAdAreaDisplayData -- ad_type error : No macth type = "+ad_type);
            return;
        }
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {

            }
            @Override
            public void onFailure(Throwable error) {
            }
        };
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("ad_type",String.valueOf(ad_type)));
        // Logs success only when error_code equals the fixed success code string; any other value
        // or a missing key is logged as an error.
        ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject json_response) {
                try {
                    String result = json_response.getString("error_code");
                    if("100000000".equals(result)) {
                        LogUtils.debug("########## Success : L-12 Success. ##########");
                        LogUtils.debug(json_response.toString(4));
                    }
                    else {
                        LogUtils.debug("########## Error 1 : L-12 Error. ##########");
                        LogUtils.debug(json_response.toString(4));
                    }
                } catch (JSONException e) {
                    LogUtils.debug("########## Error 2 : L-12 Error. ##########");
                    LogUtils.printStackTrace(e);
                }
            }
            
            @Override
            protected void onFailure(Throwable e, JSONObject json_response) {
                LogUtils.debug("########## Error 3 : L-12 Error. ##########");
                LogUtils.debug(json_response.toString());
                LogUtils.printStackTrace(e);
            }
        };

        // creative ids come from banner_name or banner_icon_name as set by the latest getJSONData,
        // and install flags are checked again now.
        if(ad_type == AdType.BANNER.getType()) {
            for(int i = 0; i<ad_type_2_list.size(); i++) {
                appli_id_to_list.add(String.valueOf(ad_type_2_list.get(i).appli_id));
                try {
                    url = URLEncoder.encode(ad_type_2_list.get(i).banner_name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                creative_id_list.add(url);
                incentive_type_list.add(ad_type_2_list.get(i).incentive_type);
                install_flg_list.add(ad_type_2_list.get(i).checkInstall()?"1":"0");
                // ad_id_list[] repeats once per ad, in lottery order.
                parameters.add(new BasicNameValuePair("ad_id_list[]",String.valueOf(ad_type_2_list.get(i).ad_id)));
            }
        }
        else if(ad_type == 3) {
            for(int i = 0; i<ad_type_3_list.size(); i++) {
                appli_id_to_list.add(String.valueOf(ad_type_3_list.get(i).appli_id));
                try {
                    url = URLEncoder.encode(ad_type_3_list.get(i).banner_icon_name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                creative_id_list.add(url);
                incentive_type_list.add(ad_type_3_list.get(i).incentive_type);
                install_flg_list.add(ad_type_3_list.get(i).checkInstall()?"1":"0");
                parameters.add(new BasicNameValuePair("ad_id_list[]",String.valueOf(ad_type_3_list.get(i).ad_id)));
            }
        }

        // The HTTP client for the recommend SDK type sends the read registration; the analysis
        // report below goes out independently of its result.
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
        client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), parameters, jsonhandler);
        // Analysisへの登録
        AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "ad", ad_type, impression_id, ad_model, ad_location, appli_id_to_list, creative_id_list, incentive_type_list, install_flg_list, handler);
    }

    /**
     * Runs the frequency check on every spec for the location, advancing each counter, and returns
     * the last one's verdict; false when no spec matches.
     */
    public static boolean LotteryInterstitial(String ad_location) {
        boolean ret = false;
        int i;
        for(i=0; i<OwnLocationSpec.size(); i++) {
            if(OwnLocationSpec.get(i).checkMatchedLocation(ad_location)) {
                ret = OwnLocationSpec.get(i).checkPublication();
            }
        }
        return ret;
    }
    /**
     * Read-only lookup of the first spec for the location; unlike LotteryInterstitial it leaves
     * the counters alone.
     */
    public static OwnParseLocationSpec getLotteryLinterstitialData(String ad_location) {
        OwnParseLocationSpec spec = null;
        for(int i=0; i<OwnLocationSpec.size(); i++) {
            if(OwnLocationSpec.get(i).checkMatchedLocation(ad_location)) {
                spec = OwnLocationSpec.get(i);
                break;
            }
        }
        return spec;
    }

    /**
     * Produces a filled interstitial template URL for a location. After the display-status and
     * type checks it applies the frequency and targeting rules, draws an ad, downloads its image,
     * fills the template and only then returns the URL, posts L-12, reports to analysis and saves
     * counters.
     */
    public static void getopenInterstitialURL(final String ad_location,final ValdelixNetworkHandler handler, final AdVerticalAlign vAlign) {
        String url = "";
        int ad_model = AdModel.INTERSTITIAL.getAdModel();

        if(getBannerDisplayStatus(ad_model) == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
            handler.onSuccess(url);
            return;
        }
        int ad_type = getAdType(ad_model,ad_location);
        if(ad_type == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
            handler.onSuccess(url);
            return;
        }

        List<OwnParseList> plist = new ArrayList<OwnParseList>();
        int index = 0;

        if(OwnTargeting.getTargetingFlg() == 0) {
            // ターゲティング無効
            LogUtils.debug("########## Invalid Targeting Flg ");
            // A frequency miss fails with the frequency error code, and the advanced counter is
            // saved so the cycle position survives.
            if(!LotteryInterstitial(ad_location)) {
                LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
                handler.onFailure(new ValdelixException(VALDELIX_FREQUENCY_ZERO));
                saveLotteryData();
                return;
            }
            index = getLotteryInterstitialAdData(ad_type);

            if(index >= 0) {
                plist.add(ad_type_5_list.get(index));
            }
        }
        else {
            // With targeting on, a rate miss ends with an empty URL before any frequency counter
            // moves.
            if(!getAdDisplayStatus(ad_type)) {
                LogUtils.debug("########## Error : Invalid Targeting Display Flg ");
                handler.onSuccess(url);
                return;
            }
            if(OwnRecommend.getUseRateFlg() == 0) {
                if(!LotteryInterstitial(ad_location)) {
                    LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
                    handler.onFailure(new ValdelixException(VALDELIX_FREQUENCY_ZERO));
                    saveLotteryData();
                    return;
                }
                index = getLotteryInterstitialAdData(ad_type);
                if(index >= 0) {
                    plist.add(ad_type_5_list.get(index));
                }
            }
            else {
                // The rate path leaves exactly one entry in ad_type_5_list, so index 0 still
                // points at it; this path skips the frequency check and does not raise display
                // counts.
                plist = getLotteryRateAdData(ad_type);
            }
        }

        // Reported as a parameter-error failure rather than an empty success.
        if((plist == null) || (plist.size() <= 0)) {
            LogUtils.debug("########## Error : No Match list. ");
            handler.onFailure(new ValdelixException(VALDELIX_PARAMETER_ERROR));
            return;
        }

        LogUtils.debug("Create Native URL:" + url);

        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        // Parameters are built now but posted only once the image is ready.
        parameters.add(new BasicNameValuePair("ad_type",String.valueOf(ad_type_5_list.get(index).ad_type)));
        parameters.add(new BasicNameValuePair("ad_id_list[]",String.valueOf(ad_type_5_list.get(index).ad_id)));
        final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject json_response) {
                try {
                    String result = json_response.getString("error_code");
                    if("100000000".equals(result)) {
                        LogUtils.debug("########## Success : L-12 Success. ##########");
                        LogUtils.debug(json_response.toString(4));
                    }
                    else {
                        LogUtils.debug("########## Error 1 : L-12 Error. ##########");
                        LogUtils.debug(json_response.toString(4));
                    }
                } catch (JSONException e) {
                    LogUtils.debug("########## Error 2 : L-12 Error. ##########");
                    LogUtils.printStackTrace(e);
                }
            }
            
            @Override
            protected void onFailure(Throwable e, JSONObject json_response) {
                LogUtils.debug("########## Error 3 : L-12 Error. ##########");
                LogUtils.debug(json_response.toString());
                LogUtils.printStackTrace(e);
            }
        };
        // Final copies for the callbacks; the apps JSON built just below is made before any
        // download, fixing its variants and impression id.
        final int _index = index;
        final List<BasicNameValuePair> params = parameters;

        // テンプレートに埋め込むアプリ情報のJSON配列を作成
        final String apps = "[" + plist.get(0).getJSONData(ad_model, ad_location, 1, true) + "]";

        // Second stage, after the image is stored: fills the interstitial template, returns its
        // file URL, then posts L-12, reports to analysis with the entry and its spec, and saves
        // counters. A failed download returns an empty URL and reports nothing.
        final StorageFileManager.StorageManagerHandler interstitialhandler = new StorageFileManager.StorageManagerHandler() {
            @Override
            public void onFinished(String url, String path) {
                LogUtils.debug("getFile OK URL : "+url);
                LogUtils.debug("getFile OK LOCAL : "+path);
                String filename = getTemplateFileName(AdType.INTERSTITIAL.getType());
                ReplaceTemplateFile(filename,apps,vAlign,AdModel.INTERSTITIAL.getAdModel(),ad_location);
                String file_url = "file://"+StorageFileManager.getCacheDirPath()+"/_"+filename;
                handler.onSuccess(file_url);
                ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
                client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), params, jsonhandler);
                // ad_type_5_list is read when the download completes, so no other interstitial
                // lottery may run in between.
                sendInterstitialDisplayData(ad_location,ad_type_5_list.get(_index),ad_type_5_spec.get(_index));
                saveLotteryData();
            }

            @Override
            public void onFailed(String url, Exception e) {
                LogUtils.debug("getFile Failed : "+url);
                handler.onSuccess("");
            }
        };

        // First stage: when the image fetch completes it requests the same URL and res/ path
        // again, this time with the handler that renders.
        final StorageFileManager.StorageManagerHandler bannerhandler = new StorageFileManager.StorageManagerHandler() {
            @Override
            public void onFinished(String url, String filename) {
                LogUtils.debug("getFile OK URL : "+url);
                LogUtils.debug("getFile OK LOCAL : "+filename);
                checkDownloadData(ad_type_5_list.get(_index).interstitial_banner_url,"res/" + ad_type_5_list.get(_index).interstitial_banner_name,interstitialhandler);
            }
            @Override
            public void onFailed(String url, Exception e) {
                LogUtils.debug("getFile Failed : "+url);
                handler.onSuccess("");
            }
        };
        // Starts the two-stage chain; all rendering and reporting happen in the callbacks.
        checkDownloadData(ad_type_5_list.get(_index).interstitial_banner_url,"res/" + ad_type_5_list.get(_index).interstitial_banner_name,bannerhandler);
    }

    /**
     * Reports one interstitial display to analysis. It needs non-empty interstitial lists and a
     * non-null entry and spec, so an ad without a matching spec is never reported. Movie ads
     * report their poster URL as the creative id, image ads the interstitial banner name.
     */
    public static void sendInterstitialDisplayData(String ad_location,OwnParseList param,OwnParseSpec spec)
    {
        String url = "";
        if((ad_type_5_list.size() <= 0) || (ad_type_5_spec.size()<=0)) {
        	LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error : List = " + ad_type_5_list.size()+ "spec = "+ad_type_5_spec.size());
            return;
        }
        if((param == null) || (spec == null)) {
        	LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error");
            return;
        }
        String system = "ad";
        int ad_type = AdType.INTERSTITIAL.getType();
        int ad_model = AdModel.INTERSTITIAL.getAdModel();
        List<String> appli_id_to_list = new ArrayList<String>();
        appli_id_to_list.add(param.appli_id);
        List<String> creative_id_list = new ArrayList<String>();

        // Both values are URL-encoded as UTF-8 before being placed in the creative list.
        try {
            if(param.checkMovie()) {
                url = URLEncoder.encode(param.poster_url_rect, "UTF-8");
            }
            else {
                url = URLEncoder.encode(param.interstitial_banner_name, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        creative_id_list.add(url);
        List<String> incentive_type_list = new ArrayList<String>();
        incentive_type_list.add(param.incentive_type);
        List<String> install_flg_list = new ArrayList<String>();
        install_flg_list.add(param.checkInstall()?"1":"0");
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(Throwable error) {
            }
        };
        // Analysisへの登録
        AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, system, ad_type, impression_id, ad_model, ad_location, appli_id_to_list, creative_id_list, incentive_type_list, install_flg_list, handler);
    }

    /**
     * Fetch with a guaranteed callback: if storage cannot be initialised, the handler's onFailed
     * runs at once with an unexpected-error exception.
     */
    public static void checkDownloadData(final String url, final String filename,final StorageFileManager.StorageManagerHandler handler) {
        StorageFileManager.Initialize();
        if(StorageFileManager.getInstance() == null) {
            LogUtils.debug("########## StorageFileManager not Initialize. ##########");
            handler.onFailed(url, new ValdelixException(VALDELIX_UNEXPECTED_ERROR));
            return;
        }

        StorageFileManager.getFile(url, filename, handler);
    }

    /**
     * Writes today's counters as one string to the SDK shared preferences: each list entry's
     * ad_id, appli_id and display count, and each location spec's location, type and frequency
     * position, stamped with today's date.
     */
    public static void saveLotteryData()
    {
        String catch_string = "{\"ad_display_data\":[";
        for(int i = 0; i<OwnList.size(); i++) {
            if(i > 0) {
                catch_string += ",";
            }
            catch_string += "{";
            catch_string += "\"ad_id\":" + OwnList.get(i).ad_id + ",";
            // appli_id is written in quotes, so a null id is stored as the text null and
            // loadLotteryData compares it as text.
            catch_string += "\"appli_id\":\"" + OwnList.get(i).appli_id + "\",";
            catch_string += "\"diplay_cnt\":" + OwnList.get(i).diplay_cnt;
            catch_string += "}";
        }
        catch_string +="],";
        catch_string +="\"ad_location_data\":[";
        for(int i = 0; i<OwnLocationSpec.size(); i++) {
            if(i > 0) {
                catch_string += ",";
            }
            catch_string +="{";
            catch_string +="\"ad_location\":"+OwnLocationSpec.get(i).ad_location+",";
            catch_string +="\"ad_type\":"+OwnLocationSpec.get(i).ad_type+",";
            catch_string +="\"frequency_cnt\":"+OwnLocationSpec.get(i).frequency_cnt;
            catch_string += "}";
        }
        catch_string +="],";
        // The date stamp makes loadLotteryData discard counters from any other day.
        catch_string +="\"date\":\""+Utils.getDateString()+"\"";
        catch_string +="}";

        LogUtils.debug("########## Save Lottery Data : "+catch_string);
        ValdelixWorks _work = new ValdelixWorks();
        // Each call creates its own preferences helper over the recommend SDK's shared
        // preferences.
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        _work.putSharedPrefs(LOTTERY_AD_DATA_FOR_KEY, catch_string);
    }

    /**
     * Restores counters saved today into freshly parsed lists, matching list entries by ad_id and
     * appli_id and location specs by type and location. Runs only while IsInitialize is false, so
     * call it after AdjsonparseL14 and before setInitialized. Data from another day is deleted;
     * unreadable data is only logged.
     */
    public static void loadLotteryData()
    {
        ValdelixWorks _work = new ValdelixWorks();
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        String catch_string = _work.getSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);

        // A stored value of at most one character is treated as nothing saved.
        if((catch_string != null) && (catch_string.length() > 1) && !IsInitialize()) {
            LogUtils.debug("########## Load Lottery Data : "+catch_string);
            JSONObject jsoncatch = null;
            try {
                jsoncatch = new JSONObject(catch_string);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
            if(jsoncatch == null) {
                LogUtils.debug("########## Clear Lottery Data : null ");
            }
            else {
                try {
                    if(jsoncatch.has("date") && jsoncatch.getString("date").equals(Utils.getDateString())) {
                        LogUtils.debug("########## Load Lottery Data : "+jsoncatch.toString(4));
                        JSONArray _array = jsoncatch.getJSONArray("ad_display_data");
                        int i;
                        for(i=0; i<_array.length(); i++) {
                            int _ad_id = _array.getJSONObject(i).optInt("ad_id");
                            String _appli_id = _array.getJSONObject(i).getString("appli_id");
                            int _diplay_cnt = _array.getJSONObject(i).optInt("diplay_cnt");
                            for(int j=0; j<OwnList.size(); j++) {
                                if(OwnList.get(j).ad_id == _ad_id) {
                                    // String.valueOf turns a null appli_id into the text null,
                                    // matching what saveLotteryData wrote.
                                    if(_appli_id.equals(String.valueOf(OwnList.get(j).appli_id))) {
                                        OwnList.get(j).diplay_cnt = _diplay_cnt;
                                    }
                                }
                            }
                        }
                        if(jsoncatch.has("ad_location_data")) {
                            _array = jsoncatch.getJSONArray("ad_location_data");
                            if(_array != null) {
                                for(i=0; i<_array.length(); i++) {
                                    int _ad_type = _array.getJSONObject(i).optInt("ad_type");
                                    String _ad_location = _array.getJSONObject(i).getString("ad_location");
                                    int _frequency_cnt = _array.getJSONObject(i).optInt("frequency_cnt");
                                    for(int j=0; j<OwnLocationSpec.size(); j++) {
                                        // Every location spec with the same type and location gets
                                        // the saved position.
                                        if((OwnLocationSpec.get(j).ad_type == _ad_type) && _ad_location.equals(OwnLocationSpec.get(j).ad_location)) {
                                            OwnLocationSpec.get(j).frequency_cnt = _frequency_cnt;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        LogUtils.debug("########## Clear Lottery Data : "+jsoncatch.toString(4));
                        // Stale data is removed, so the counters start from their parsed defaults.
                        clearLotteryData();
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                }
            }
        }
    }
    /**
     * Decides whether external ads may show: off unless external_ad's find and display flags are
     * both set and a rating exists for ad type 9; then on with the same draw as
     * getAdDisplayStatus.
     */
    public static int getExternalAdDisplayStatus() {
        int value = 0;
        int find_flg = OwnTargeting.getOwnExternalAd().getFindFlg();
        if(find_flg == 0) {
            value = ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
        }
        else {
            int display_flg = OwnTargeting.getOwnExternalAd().getDisplayFlg();
            if(display_flg != 0) {
                double rate = Double.NaN;
                List<OwnParseLevelRating> list = OwnTargeting.getOwnExternalAd().getOwnLevelRatingList();
                for(int i=0; i<list.size(); i++) {
                    if(list.get(i).getAdType() == 9) {
                        rate = list.get(i).getRate();
                        break;
                    }
                }
                if(Double.isNaN(rate)) {
                    value = ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
                }
                else {
                    int irate = (int)(rate*100);
                    Random rand = new Random();
                    int hit = rand.nextInt(10000+1);
                    if(hit > irate) {
                        value = ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
                    }
                    else {
                        value = ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_ON.getValue();
                    }
                }
            }
            else {
                value = ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
            }
        }
        return value;
    }

    /**
     * Per-type targeting draw: false unless find_flg and display_flg are set and a rating exists
     * for the type; then true when a number drawn from 0 to 10000 is at most rate×100 truncated.
     * Each call draws anew, so two calls for one request can disagree.
     */
    public static boolean getAdDisplayStatus(int ad_type) {
        boolean value = false;
        int find_flg = OwnTargeting.getFindFlg();
        if(find_flg == 0) {
            value = false;
        }
        else {
            int display_flg = OwnTargeting.getDisplayFlg();
            if(display_flg != 0) {
                double rate = Double.NaN;
                List<OwnParseLevelRating> list = OwnTargeting.getOwnLevelRatingList();
                // The first rating for the type wins; a missing rating leaves NaN, which means
                // false.
                for(int i=0; i<list.size(); i++) {
                    if(list.get(i).getAdType() == ad_type) {
                        rate = list.get(i).getRate();
                        break;
                    }
                }
                if(Double.isNaN(rate)) {
                    value = false;
                }
                else {
                    // A rate of 25.0 gives 2500, so 2501 of the 10001 outcomes pass; a rate of 100
                    // or more always passes and a negative rate never does.
                    int irate = (int)(rate*100);
                    Random rand = new Random();
                    int hit = rand.nextInt(10000+1);
                    if(hit > irate) {
                        value = false;
                    }
                    else {
                        value = true;
                    }
                }
            }
            else {
                value = false;
            }
        }
        return value;
    }

    /**
     * Deletes the saved counters from the SDK shared preferences.
     */
    public static void clearLotteryData()
    {
        ValdelixWorks _work = new ValdelixWorks();
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        _work.delSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);
    }
    /**
     * Queues each ad's current poster URL into res/<last segment> through getTemplateFile. The
     * status objects are new on every call, so each poster is requested again each time; any
     * exception stops the loop and is only logged.
     */
    public static void getVideoPosterImages() {
        try {
        	LogUtils.debug("########## getVideoPosterImages start. ##########");
            for(OwnParseList list : OwnList) {
                if(!TextUtils.isEmpty(list.poster_url_rect)) {
                    String fileName = list.poster_url_rect.substring(list.poster_url_rect.lastIndexOf("/") + 1);
                    OwnParseUrl opu = new OwnParseUrl("res/" + fileName, fileName, list.poster_url_rect);
                    ValdelixAdViewOwn.getTemplateFile(opu);
                }
            }
            LogUtils.debug("########## getVideoPosterImages end. ##########");
        } catch(Exception e) {
        	LogUtils.debug("########## Error : getVideoPosterImages error. ##########");
        	LogUtils.printStackTrace(e);
        }
    }
    /**
     * Fetches the media-player images; each part is downloaded from the asset prefix into the same
     * relative path in the cache, for example media_player/play.png.
     */
    public static void getVideoParts() {
        try {
        	LogUtils.debug("########## getVideoParts start. ##########");
            // Any language other than ja switches back image, download image and error text to
            // English for the rest of the process.
            if(!"ja".equals(ValdelixSettings.getContext().getResources().getConfiguration().locale.getLanguage())) {
                VIDEO_AD_UI_URL_BACK  = VIDEO_AD_UI_URL_BACK_EN;
                VIDEO_AD_UI_URL_DL    = VIDEO_AD_UI_URL_DL_EN;
                VIDEO_AD_UI_ERROR_TEXT= VIDEO_AD_UI_ERROR_TEXT_EN;
            }
            String[] partsUrls = {VIDEO_AD_UI_URL_BACK,VIDEO_AD_UI_URL_DL,VIDEO_AD_UI_URL_PLAY,VIDEO_AD_UI_URL_STOP,VIDEO_AD_UI_URL_SOUND_OFF,VIDEO_AD_UI_URL_SOUND_ON};
            for(int i=0;i<partsUrls.length;i++){
            // The relative asset path doubles as the cache path; the file name is its last
            // segment.
            OwnParseUrl opu = new OwnParseUrl(partsUrls[i], partsUrls[i].substring(partsUrls[i].lastIndexOf("/") + 1), VIDEO_AD_UI_URL_PREFIX+partsUrls[i]);
                ValdelixAdViewOwn.getTemplateFile(opu);
            }
            LogUtils.debug("########## getVideoParts end. ##########");
        } catch(Exception e) {
        	LogUtils.debug("########## Error : getVideoParts error. ##########");
        	LogUtils.printStackTrace(e);
        }
    }
    /**
     * Among entries with this appli_id, returns the first with primary_flg set, otherwise the last
     * one; null for an empty id or no match. Entries A, B (flagged) and C give B; A and C
     * unflagged give C.
     */
    public static OwnParseList getOwnParseList(String appli_id){
        if(!TextUtils.isEmpty(appli_id)) {
            OwnParseList opl = null;
            List<OwnParseList> narrowedList = new ArrayList<ValdelixAdViewOwn.OwnParseList>();
            for(OwnParseList o : OwnList){
                if(appli_id.equals(o.appli_id)){
                    narrowedList.add(o);
                }
            }
            for(OwnParseList o : narrowedList){
                opl = o;
                if(opl.primary_flg){
                    break;
                }
            }
            return opl;
        }
        return null;
    }

    
    /**
     * Logs the missing path, then returns false.
     */
    public static boolean exists(String filename)
    {
       File file = new File(filename);
       if(!file.exists()) {
           LogUtils.debug("########## file not exist. ##########");
           LogUtils.debug(filename);
           return false;
       }
       return true;
    }

    /**
     * Streams the zip at filename through a CRC-32 check while writing to outdir; true when the
     * archive was read to the end. A CRC mismatch is only logged and does not change the result.
     */
    public static boolean extract(String filename, String outdir)
    {
       // ZIP Input Stream Generation 
       boolean isSuccess = false;
       ZipInputStream in = null; 

       if(!exists(filename)){
          return isSuccess;
       }
       try {
          in = new ZipInputStream(new FileInputStream(filename));
          int len;

          LogUtils.debug("########## extract ZIP file start. ##########");
          LogUtils.debug("Master ZIP File : "+filename);
          // Get Next ZIP Entry
          while(true) {
             ZipEntry e = in.getNextEntry();
             if (e == null) break;
             File newfile = new File(e.getName());
             LogUtils.debug("ZIP Entry File : "+newfile.getPath());

             File dir = new File(outdir);
             // The parent folder of outdir is created if missing before the output stream opens.
             File diratm = dir.getParentFile();

             // Parent Directory 
             if (!diratm.exists()) {
                diratm.mkdirs();
             }

             // Output File Stream Generation 
             BufferedOutputStream out = new BufferedOutputStream(
                                        new FileOutputStream(outdir));

             byte[] buf = new byte[1024];

             CRC32 crc = new CRC32();
             while ((len=in.read(buf)) != -1) {
                out.write(buf,0,len);
                crc.update(buf,0,len);
             }
             // getCrc is -1 when the entry does not record its CRC up front, so only a known CRC
             // is compared.
             long lc = e.getCrc();

             if (lc ==-1) {
                LogUtils.debug("CRC CHECK OK : expected -1");
             } else {
                if (crc.getValue() != lc) {
                   LogUtils.debug("CRC CHECK FAILED");
                } else {
                   LogUtils.debug("CRC CHECK OK");
                }
             }

             in.closeEntry();
             out.close();
          }
          LogUtils.debug("########## extract ZIP file end. ##########");
          in.close();
          isSuccess = true;

       } catch(FileNotFoundException exception) {
          LogUtils.debug("########## failed ZIP file extract. ##########");
          LogUtils.printStackTrace(exception);
       } catch(IOException exception) {
          LogUtils.debug("########## failed ZIP file extract. ##########");
          LogUtils.printStackTrace(exception);
       }  finally {
          if (in != null) {
             try {
                in.close();
             } catch (IOException exception) {
                LogUtils.debug("########## failed ZIP file extract. ##########");
                LogUtils.printStackTrace(exception);
                // A failure to close after a successful read turns the result into false.
                isSuccess = false;
             }
          }
       }
       return isSuccess;
    }

    /**
     * Deletes the contents of path depth first, so each subfolder is already empty when deleted;
     * path itself remains. Returns false only when path cannot be listed (missing or not a
     * folder); failed deletes are not reported.
     */
    public static boolean deletefolder(String path)
    {
       File[] objFiles = new File(path).listFiles();

       if (objFiles != null) { 
          for(int i = 0; i < objFiles.length; i++) {
             if(objFiles[i].isDirectory()){
               deletefolder(objFiles[i].getPath());
               objFiles[i].delete(); 
             } else if(objFiles[i].isFile()){
               objFiles[i].delete(); 
             }
             LogUtils.debug("delfile : "+objFiles[i].getPath());
          }
       } else {
          LogUtils.debug("########## error: not exist folder. ##########");
          LogUtils.debug("folder path : "+path);
          return false;
       }
       return true;
    }
    /**
     * Like extract but writes only entries whose base name equals chkfile; returns true when at
     * least one such entry was written, even if an IO error followed, because isData is checked in
     * finally.
     */
    public static boolean extractFile(String filename,String chkfile, String outdir)
    {
       // ZIP Input Stream Generation 
       boolean isSuccess = false;
       ZipInputStream in = null; 
       boolean isData = false;

       if(!exists(filename)){
          return isSuccess;
       }
       try {
          in = new ZipInputStream(new FileInputStream(filename));
          int len;

          LogUtils.debug("########## extract ZIP file start. ##########");
          LogUtils.debug("Master ZIP File : "+filename);
          // Get Next ZIP Entry
          while(true) {
             ZipEntry e = in.getNextEntry();
             if (e == null) break;
             File newfile = new File(e.getName());
             // Entries with other names are closed unread and skipped.
             if(!newfile.getName().equals(chkfile)) {
                in.closeEntry();
                continue;
             }
             File dir = new File(outdir);
             File diratm = dir.getParentFile();

             // Parent Directory 
             if (!diratm.exists()) {
                diratm.mkdirs();
             }

             // Output File Stream Generation 
             BufferedOutputStream out = new BufferedOutputStream(
                                        new FileOutputStream(outdir));

             byte[] buf = new byte[1024];

             CRC32 crc = new CRC32();
             while ((len=in.read(buf)) != -1) {
                out.write(buf,0,len);
                crc.update(buf,0,len);
             }
             long lc = e.getCrc();

             if (lc ==-1) {
                LogUtils.debug("CRC CHECK OK : expected -1");
             } else {
                if (crc.getValue() != lc) {
                   LogUtils.debug("CRC CHECK FAILED");
                } else {
                   LogUtils.debug("CRC CHECK OK");
                }
             }

             in.closeEntry();
             out.close();
             isData = true;
          }
          LogUtils.debug("########## extract ZIP file end. ##########");

       } catch(FileNotFoundException exception) {
          LogUtils.debug("########## failed ZIP file extract. ##########");
          LogUtils.printStackTrace(exception);
       } catch(IOException exception) {
          LogUtils.debug("########## failed ZIP file extract. ##########");
          LogUtils.printStackTrace(exception);
       }  finally {
          // Success is decided here so that data written before an exception still counts.
          if(isData) {
              isSuccess = true;
          }
          if (in != null) {
             try {
                in.close();
             } catch (IOException exception) {
                LogUtils.debug("########## failed ZIP file extract. ##########");
                LogUtils.printStackTrace(exception);
             }
          }
       }
       return isSuccess;
    }
    /**
     * Recomputes the CRC-32 of one named entry and compares it with the stored value; true when
     * they match or the stored value is -1. IO errors reach the caller, and the ZipFile is closed
     * either way.
     */
    public static boolean CRCCheck(File file,String filename) throws Exception
    {
        boolean ret = true;
        ZipFile zf = new ZipFile(file);

        try {
            ZipEntry entry = zf.getEntry(filename);

            InputStream is = zf.getInputStream(entry);

            byte[] buf = new byte[256];

            CRC32 crc = new CRC32();
            while (true) {
                int len = is.read(buf);
                if (len < 0) {
                    break;
                }
                crc.update(buf, 0, len);
            }
            is.close();

            // A mismatch is the only case that returns false.
            long lc = entry.getCrc();
            if (lc ==-1) {
                LogUtils.debug("CRC CHECK OK : expected -1");
            } else {
                if (crc.getValue() != lc) {
                    ret = false;
                }
            }
        } finally {
            zf.close();
        }
        return ret;
    }
    /**
     * Movie variant of the interstitial flow without targeting or downloads: after the
     * display-status and frequency checks it runs the same priority-weighted draw over published
     * movie interstitials, returns the movie query through onSuccess straight away, then posts
     * L-12, reports to analysis and saves counters.
     */
    public static void getopenInterstitialMovie(final String ad_location,final ValdelixNetworkHandler handler, final AdVerticalAlign vAlign) {
        LogUtils.debug("########## getopenInterstitialMovie");
        String url = "";
        int ad_model = AdModel.INTERSTITIAL.getAdModel();

        if(getBannerDisplayStatus(ad_model) == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = 5");
            handler.onSuccess(url);
            return;
        }
        // Advances the location's frequency counters; a miss fails with the frequency error code
        // and saves the new position.
        if(!LotteryInterstitial(ad_location)) {
            LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
            handler.onFailure(new ValdelixException(VALDELIX_FREQUENCY_ZERO));
            saveLotteryData();
            return;
        }
        ad_type_5_list.clear();
        ad_type_5_spec.clear();
        List<OwnParseList> plist = new ArrayList<OwnParseList>();
        int i;
        // リスト作成
        for(i=0; i<OwnList.size(); i++) {
            // Same pool rules as getLotteryInterstitialAdData, limited to entries that pass
            // checkMovie.
            if((OwnList.get(i).getAdType() == AdType.INTERSTITIAL.getType()) && OwnList.get(i).checkMovie() && OwnList.get(i).checkPublication(true)) {
                int j;
                boolean display_flg = false;
                for(j=0; j<OwnSpec.size(); j++) {
                    if((OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to)) {
                        OwnList.get(i).setPriority(OwnSpec.get(j).priority);
                        if(!OwnSpec.get(j).checkPublication(OwnList.get(i).getDisplayCnt())) {
                            // 表示可能回数を超えた場合
                            LogUtils.debug("Max Display Count Over");
                        }
                        else if(OwnSpec.get(j).getDisplayFlg() != 0) {
                            // 表示回数上限内でインストール済みアプリも表示する場合
                            LogUtils.debug("installed Display");
                            display_flg = true;
                        }
                    }
                }
                if(!OwnList.get(i).checkInstall() || (OwnList.get(i).checkInstall() && display_flg)) {
                    plist.add(OwnList.get(i));
                    ad_type_5_list.add(OwnList.get(i));
                    OwnParseSpec spec = null;
                    for(j=0; j<OwnSpec.size(); j++) {
                        if((OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to)) {
                            spec = OwnSpec.get(j);
                        }
                    }
                    ad_type_5_spec.add(spec);
                }
            }
        }
        LogUtils.debug("########## getopenInterstitialMovie 3.1.4");

        if(plist.size() <= 0) {
            LogUtils.debug("########## Error : No Match list. ");
            handler.onFailure(new ValdelixException(VALDELIX_PARAMETER_ERROR));
            return;
        }
        LogUtils.debug("########## getopenInterstitialMovie 確立判定を行う");

        // Same running-total weighting and last-match selection as getLotteryInterstitialAdData.
        int total = 0;
        for(i=0; i<ad_type_5_list.size(); i++) {
            if(ad_type_5_spec.get(i) != null) {
                total += ad_type_5_spec.get(i).priority;
            }
            ad_type_5_list.get(i).setPriority(total);
            LogUtils.debug("priority = "+ad_type_5_list.get(i).getPriority());
        }
        Random rnd = new Random();
        int num = (total > 0) ? rnd.nextInt(total) : 0;
        int j;
        int max,min;
        int index = 0;
        for(j=0; j<ad_type_5_list.size(); j++) {
            max = ad_type_5_list.get(j).getPriority();
            min = 0;
            if(ad_type_5_spec.get(j) != null) {
                min = max - ad_type_5_spec.get(j).priority;
            }
            LogUtils.debug("priority : max=" + max + " min=" + min + " hit=" + num);
            if((min <= num) && (max >= num)) {
                index = j;
            }
        }
        if(index >= ad_type_5_list.size()) {
            index = ad_type_5_list.size() - 1;
        }
        if(index >= plist.size()) {
            index = plist.size() - 1;
        }
        // Counts this display against the spec limits for every entry with the chosen ad_id.
        for(j=0; j<OwnList.size(); j++) {
            if(OwnList.get(j).getAdId() == ad_type_5_list.get(index).getAdId()) {
                OwnList.get(j).UpdateDisplayCnt();
            }
        }
        LogUtils.debug("Create Native URL:" + url);

        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("ad_type",String.valueOf(ad_type_5_list.get(index).ad_type)));
        parameters.add(new BasicNameValuePair("ad_id_list[]",String.valueOf(ad_type_5_list.get(index).ad_id)));
        LogUtils.debug("########## getopenInterstitialMovie getData");
        ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject json_response) {
                try {
                    String result = json_response.getString("error_code");
                    if("100000000".equals(result)) {
                        LogUtils.debug("########## Success : L-12 Success. ##########");
                        LogUtils.debug(json_response.toString(4));
                    }
                    else {
                        LogUtils.debug("########## Error 1 : L-12 Error. ##########");
                        LogUtils.debug(json_response.toString(4));
                    }
                } catch (JSONException e) {
                    LogUtils.debug("########## Error 2 : L-12 Error. ##########");
                    LogUtils.printStackTrace(e);
                }
            }
            
            @Override
            protected void onFailure(Throwable e, JSONObject json_response) {
                LogUtils.debug("########## Error 3 : L-12 Error. ##########");
                LogUtils.debug(json_response.toString());
                LogUtils.printStackTrace(e);
            }
        };

        final int _index = index;
        final List<BasicNameValuePair> params = parameters;
        // getMovieQuery renews the impression id first, and sendInterstitialDisplayData below
        // reports that same id.
        url = getMovieQuery(ad_location, AdModel.INTERSTITIAL.getAdModel(), _index);
        LogUtils.debug("url : "+url);
        // The query string is handed back before the read registration and analysis report are
        // sent.
        handler.onSuccess(url);
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
        client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), params, jsonhandler);
        sendInterstitialDisplayData(ad_location,ad_type_5_list.get(_index),ad_type_5_spec.get(_index));
        saveLotteryData();
    }
    /**
     * Appends impression id, model, location, creative, position 1 and install flag to the entry's
     * movie query. The creative id is a fresh random interstitial banner name, drawn independently
     * of getJSONData. The entry must be a movie ad, since getMovieUrlWithQuery reads movie_url.
     */
    public static String getMovieQuery(String ad_location,int ad_model,int index)
    {
        generateImpressionId();
        StringBuilder Url = new StringBuilder();
        Url.append(ad_type_5_list.get(index).getMovieUrlWithQuery());
        Url.append("&impression_id="+ impression_id);
        Url.append("&ad_model=" + String.valueOf(ad_model));
        Url.append("&ad_location=" + ad_location);
        Url.append("&creative_id=" + ad_type_5_list.get(index).getInterstitialBannerName());
        Url.append("&display_number=" + String.valueOf(1));
        Url.append("&install_flg=" + String.valueOf(ad_type_5_list.get(index).checkInstall() ? 1: 0));

        return Url.toString();
    }

    /**
     * Collects the decoded movie URLs of published movie interstitials into a set, so duplicates
     * collapse; returns null, not an empty set, when there are none.
     */
    public static HashSet<String> getMovieUrlList() {
        int i;
        HashSet<String> movie_url_list = new HashSet<String>();
        // リスト作成
        for(i=0; i<OwnList.size(); i++) {
            if(OwnList.get(i).checkPublication(true) && (OwnList.get(i).getAdType() == AdType.INTERSTITIAL.getType()) && OwnList.get(i).checkMovie()) {
                String url = OwnList.get(i).getMovieUrl();
                if(url != null) {
                    movie_url_list.add(url);
                }
            }
        }
        if(movie_url_list.size() <= 0) {
            LogUtils.debug("########## Error : Not Match ad_type list num : num = " + movie_url_list.size());
            movie_url_list = null;
        }
        return movie_url_list;
    }
    /**
     * Each movie is fetched into movie/<last segment>, the name isMovieData checks, so the two
     * must stay in step.
     */
    public static void getMovieDatas() {
        HashSet<String> movieUrls = ValdelixAdViewOwn.getMovieUrlList();
        try {
            if(movieUrls == null) {
                LogUtils.debug("########## Error : movieUrls is null. ##########");
            }
            else {
                for(String url : movieUrls) {
                    // The last path segment is both the cache file name and part of the target
                    // path.
                    OwnParseUrl opu = new OwnParseUrl("movie/" + url.substring(url.lastIndexOf("/") + 1), url.substring(url.lastIndexOf("/") + 1), url);
                    ValdelixAdViewOwn.getTemplateFile(opu);
                }
            }
        } catch(Exception e) {
            LogUtils.debug("########## Error : getMovieData error. ##########");
            LogUtils.printStackTrace(e);
        }
    }
    /**
     * Looks for /movie/<last segment> in storage: a URL ending in v/a.mp4 checks /movie/a.mp4.
     */
    public static boolean isMovieData(String movieUrl) {
        boolean isCache = false;
        String movie_file = "/movie" + movieUrl.substring(movieUrl.lastIndexOf("/"));
        if(StorageFileManager.checkStoragefile(movie_file)) {
            isCache = true;
        }
        return isCache;
    }
}
