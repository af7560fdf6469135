/*
 * Holds the SDK's process-wide settings in static fields: the application context, app id,
 * environment, timeouts, user identifiers and login flags for each SdkType. init stores the
 * context and environment, resets the category, and builds two user-agent parameter lists, one for
 * GET and one for POST requests. collectDeviceInfo later appends CPU, memory, GPU and display
 * values to both lists, URL-encoded in the GET list and raw in the POST list, so it has to run
 * after init. The user id is read lazily from SharedPreferences in encrypted form and cached, and
 * loading or changing it resets every login flag.
 */
package jp.valdelix.sdk.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixSettings
{
	/**
	 * SDKバージョン
	 */
	private static final String sdkversion		= "2.7.0";
	
	/**
	 * SDK固有のID
	 */
	private static final String sdkname = ValdelixConstsForSDK.SDK_NAME;
	
	private static boolean _debug = false;
	
	private static Context _context = null;
	
	private static String countryCode = null;
	
	private static String categoryId = "";
	
	private static String appliId = "";
	/**
	 * Stays SANDBOX until init or setEnvironment replaces it.
	 */
	private static Environment environment = Environment.SANDBOX; 
	/**
	 * Both timeouts are in milliseconds, as the setters' parameter name shows, and default to
	 * 6000, which is 6 seconds.
	 */
	private static int connectionTimeout = 6000;
	private static int socketTimeout = 6000;
	
	private static String udid = null;
	/**
	 * A null value means the id has not been loaded yet, so getUserId keeps going back to
	 * SharedPreferences while it stays null.
	 */
	private static String userid = null;
	
	/**
	 * Login state for each SdkType; a type with no entry counts as logged out.
	 */
	private static Map<SdkType, Boolean> isLogin = new HashMap<SdkType, Boolean>();
	private static boolean isInitialized = false;
	private static boolean isUdidReset = false;
	
	/**
	 * Both lists stay null until init fills them, and collectDeviceInfo refuses to run while
	 * either is null.
	 */
	private static List<BasicNameValuePair> uaParamsPOST = null;
	private static List<BasicNameValuePair> uaParamsGET = null;
	
	/**
	 * 初期化メソッド
	 * @param context Contextクラス
	 * @param appli_id アプリリンID
	 * @param env アプリサーバの環境
	 */
	public static void init( Context context, String appli_id, Environment env )
	{
		// Keeps the application context, which lives as long as the process, rather than a
		// possibly short-lived Activity passed in by the caller.
		setContext(context.getApplicationContext());
		setAppliId(appli_id);
		setEnvironment(env);
		// After every init, getCategoryId returns null until setCategoryId is called again, so a
		// category set before init is discarded.
		setCategoryId(null);
		// The false and true flags select the POST and GET variants, matching the fields they are
		// stored in.
		uaParamsPOST = ValdelixConnectionUtils.getUserAgentParameters(false);
		uaParamsGET = ValdelixConnectionUtils.getUserAgentParameters(true);
	}
	
	/**
	 * SDKのバージョンを返却します
	 * @return SDKのバージョン
	 */
	public static String getSDKVersion()
	{
		return sdkversion;
	}
	
	/**
	 * SDKのリビジョンを返却します
	 * @return SDKのリビジョン
	 */
	public static String getSDKRevision()
	{
		return "";
	}
	
	/**
	 * SDKの名前を取得します
	 * @return SDKの名前
	 */
	public static String getSDKName()
	{
		return sdkname;
	}
	
	/**
	 * 実行アプリのバージョンを取得
	 */
	public static String getAppVersion()
	{
		return Utils.getAppVersion();
	}
	
	/**
	 * debugメッセージをtrueにするか決める
	 */
	public static void setDebug( boolean isdebug )
	{
		_debug = isdebug;
	}
	
	/**
	 * debugメッセージがtrueかこたえる
	 */
	public static boolean isDebug()
	{
		return _debug;
	}
	
	/**
	 * Contextを取得する
	 */
	public static Context getContext()
	{
		return _context;
	}
	
	/**
	 * Contextを設定する
	 */
	public static void setContext( Context context )
	{
		_context = context;
	}
	
	/**
	 * 国コードを設定
	 */
	public static void setCountryCode( String _countryCode )
	{
		countryCode = _countryCode;
	}
	
	/**
	 * 国コードを取得する
	 */
	public static String getCountryCode()
	{
		return countryCode;
	}
	
	/**
	 * カテゴリーIDを設定する
	 */
	public static void setCategoryId( String _categoryId )
	{
		categoryId = _categoryId;
	}
	
	/**
	 * カテゴリーIDを取得する
	 */
	public static String getCategoryId()
	{
		return categoryId;
	}
	
	/**
	 * アプリリンIDを設定する
	 */
	public static void setAppliId( String _appliId )
	{
		appliId = _appliId;
	}
	
	/**
	 * アプリリンIDを取得する
	 */
	public static String getAppliId()
	{
		return appliId;
	}
	
	/**
	 * 動作環境を設定する(SANDBOX/PRODUCTION)
	 */
	public static void setEnvironment( Environment _environment )
	{
		environment = _environment;
	}
	
	/**
	 * 動作環境を取得する
	 */
	public static Environment getEnvironment()
	{
		return environment;
	}
	
	/**
	 * コネクションのタイムアウト値を取得する
	 */
	public static int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	/**
	 * コネクションのタイムアウト値を設定する
	 */
	public static void setConnectionTimeout( int _msec )
	{
		connectionTimeout = _msec;
	}
	
	/**
	 * ソケットのタイムアウト値を取得する
	 */
	public static int getSocketTimeout()
	{
		return socketTimeout;
	}
	
	/**
	 * ソケットのタイムアウト値を設定する
	 */
	public static void setSocketTimeout( int _msec )
	{
		socketTimeout = _msec;
	}
	
	public static String getUdid()
	{
		return udid;
	}
	
	public static void setUdid( String _udid )
	{
		udid = _udid;
	}
	
	/**
	 * SharedPreferenceのキー値取得
	 * @return キー値
	 */
	public static final String getSharedPrefKeyIUserId()
	{
		// getUserId reads and setUserId writes the stored id under the result of this same call,
		// so both sides depend on its arguments staying identical.
		return EncryptionUtils.encryptAES128( "userid0519", "userid" );
	}
	
	public static String getUserId()
	{
		// Each load from an empty cache also clears all login flags, so an account with no stored
		// id clears the flags again on every call.
		if( userid == null )
		{
			clearIsLogin();
			// Returns null without caching anything when there is no context yet, so a later call
			// after init retries the read.
			if( getContext() == null )
			{
				return null;
			}
			SharedPreferences sp = Utils.getSDKSharedPreferences( SdkType.SDK_VALDELIX );
			String encUserIdString = sp.getString( getSharedPrefKeyIUserId(), null );
			if( encUserIdString != null )
			{
				userid = EncryptionUtils.decryptAES128( "userid0519", encUserIdString );
			}
		}
		return userid;
	}
	
	public static void setUserId( String _userid )
	{
		// An empty id is treated the same as null, so setUserId("") stores null.
		if( TextUtils.isEmpty( _userid ) )
		{
			_userid = null;
		}
		
		// Clears the flags when there is no current id or when it differs. For example, with "a"
		// stored, setUserId("b") clears them and setUserId("a") keeps them. The getUserId call
		// here may itself load from preferences and clear the flags.
		if( ( getUserId() == null ) || !getUserId().equals( _userid ) )
		{
			clearIsLogin();
		}
		userid = _userid;
		SharedPreferences sp = Utils.getSDKSharedPreferences( SdkType.SDK_VALDELIX );
		SharedPreferences.Editor editor = sp.edit();
		editor.putString( getSharedPrefKeyIUserId(), EncryptionUtils.encryptAES128( "userid0519", userid ) );
		// commit writes synchronously, so the new id is on disk before this method returns.
		editor.commit();
	}
	
	public static List<BasicNameValuePair> getUaParamsPOST()
	{
		return uaParamsPOST;
	}
	
	public static List<BasicNameValuePair> getUaParamsGET()
	{
		return uaParamsGET;
	}
	
	public static boolean isLogin( SdkType _sdkType )
	{
		Boolean _isLogin = isLogin.get( _sdkType );
		// A missing entry would give null, and unboxing it would throw, so it is mapped to false.
		return _isLogin == null ? false : _isLogin;
	}
	
	public static void setIsLogin( SdkType _sdkType,  boolean _isLogin )
	{
		isLogin.put( _sdkType, _isLogin );
	}
	
	public static void clearIsLogin()
	{
		isLogin.clear();
	}
	
	public static boolean isInitialized()
	{
		return isInitialized;
	}
	
	public static void setIsInitialized( boolean _isInitialized )
	{
		isInitialized = _isInitialized;
	}
	
	public static boolean isUdidReset()
	{
		return isUdidReset;
	}
	
	public static void setIsUdidReset( boolean isUdidReset )
	{
		ValdelixSettings.isUdidReset = isUdidReset;
	}
	
	public static void collectDeviceInfo()
	{
		// Guards against use before init, when there are no lists to append to.
		if( uaParamsPOST == null || uaParamsGET == null )
		{
			return;
		}
		
		// Each collector catches its own exceptions, so a failure in one still lets the later ones
		// add their values.
		collectCpuInfo();
		collectMemoryInfo();
		collectGpuInfo();
		collectDisplayInfo();
	}
	
	private static void collectCpuInfo()
	{
		try
		{
			// CPU周波数の取得
			File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			// Reads only cpu0's maximum frequency, which the Linux cpufreq interface reports in
			// kHz.
			if( freq.exists() )
			{
				BufferedReader r = new BufferedReader( new FileReader( freq ) );
				String line = r.readLine();
				try
				{
					// A non-numeric line, or null from an empty file, throws
					// NumberFormatException; it is ignored and no ua_cpu_clock is added, and the
					// finally block still closes the reader.
					long cpuMaxFreq = Long.valueOf(line);
					if( cpuMaxFreq > 0 )
					{
						uaParamsGET.add( new BasicNameValuePair( "ua_cpu_clock", URLEncoder.encode( Long.toString(cpuMaxFreq), "UTF-8") ) );
						uaParamsPOST.add( new BasicNameValuePair( "ua_cpu_clock", Long.toString( cpuMaxFreq ) ) );
					}
					LogUtils.debug("######## collectDeviceInfo [ua_cpu_clock]    " + cpuMaxFreq );
				}
				catch( NumberFormatException e)
				{
					
				}
				finally
				{
					if( r != null )
					{
						r.close();
					}
				}
			}
			
			// CPUの個数の取得
			File dir = new File("/sys/devices/system/cpu/");
			// Counts entries named "cpu" plus digits. For example, cpu0 through cpu7 give 8, while
			// siblings such as cpufreq or cpuidle do not match.
			File[] files = dir.listFiles( new FileFilter(){
				@Override
				public boolean accept( File pathname )
				{
					return Pattern.matches( "cpu[0-9]+", pathname.getName() );
				}
			} );
			int cpuCoreNum = files.length;
			if( cpuCoreNum > 0 )
			{
				uaParamsGET.add( new BasicNameValuePair( "ua_cpu_core", URLEncoder.encode( Integer.toString(cpuCoreNum), "UTF-8") ) );
				uaParamsPOST.add( new BasicNameValuePair( "ua_cpu_core", Integer.toString( cpuCoreNum ) ) );
			}
			LogUtils.debug("######## collectDeviceInfo [ua_cpu_core]     " + cpuCoreNum );
		}
		catch( Exception e)
		{
			LogUtils.debug("Failed to collect cpu info.");
			LogUtils.printStackTrace( e );
		}
	}
	
	private static void collectMemoryInfo()
	{
		try
		{
			ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// totalMem is in bytes.
			long totalMem = memoryInfo.totalMem;    // 全RAM [byte]
			if( totalMem > 0 )
			{
				uaParamsGET.add( new BasicNameValuePair( "ua_ram_size", URLEncoder.encode( Long.toString(totalMem), "UTF-8") ) );
				uaParamsPOST.add( new BasicNameValuePair( "ua_ram_size", Long.toString( totalMem ) ) );
			}
			LogUtils.debug("######## collectDeviceInfo [ua_ram_size]     " + totalMem );
		}
		catch(Exception e)
		{
			LogUtils.debug("Failed to collect memory info.");
			LogUtils.printStackTrace( e );
		}
	}
	
	private static void collectGpuInfo()
	{
		try
		{
			// These calls need a current OpenGL ES context on the calling thread. Any value that
			// comes back null or empty is skipped by the isEmpty checks below.
			String gpuVendor = GLES20.glGetString( GLES20.GL_VENDOR );
			String gpuRenderer = GLES20.glGetString( GLES20.GL_RENDERER );
			String glVersion = GLES20.glGetString( GLES20.GL_VERSION );
			if( !TextUtils.isEmpty( gpuVendor ) )
			{
				uaParamsGET.add( new BasicNameValuePair( "ua_gpu_vendor", URLEncoder.encode( gpuVendor, "UTF-8") ) );
				uaParamsPOST.add( new BasicNameValuePair( "ua_gpu_vendor", gpuVendor ) );
			}
			if( !TextUtils.isEmpty( gpuRenderer ) )
			{
				uaParamsGET.add( new BasicNameValuePair( "ua_gpu_renderer", URLEncoder.encode( gpuRenderer, "UTF-8") ) );
				uaParamsPOST.add( new BasicNameValuePair( "ua_gpu_renderer", gpuRenderer ) );
			}
			if( !TextUtils.isEmpty( glVersion ) )
			{
				// Unlike the numeric values, GL strings do change when URL-encoded. For example,
				// "OpenGL ES 3.2" goes into the GET list as "OpenGL+ES+3.2" and into the POST list
				// unchanged.
				uaParamsGET.add( new BasicNameValuePair( "ua_gl_version", URLEncoder.encode( glVersion, "UTF-8") ) );
				uaParamsPOST.add( new BasicNameValuePair( "ua_gl_version", glVersion ) );
			}
			LogUtils.debug("######## collectDeviceInfo [ua_gpu_vendor]   " + gpuVendor );
			LogUtils.debug("######## collectDeviceInfo [ua_gpu_renderer] " + gpuRenderer );
			LogUtils.debug("######## collectDeviceInfo [ua_gl_version]   " + glVersion );
		}
		catch(Exception e)
		{
			LogUtils.debug("Failed to collect gpu info. OpenGL ES context may not be available on this thread.");
			LogUtils.printStackTrace( e );
		}
	}
	
	private static void collectDisplayInfo()
	{
		try
		{
			WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
			Display disp = wm.getDefaultDisplay();
			
			Point displaySize = new Point();
			// The size is in pixels, and width and height are added only as a pair when both are
			// positive.
			disp.getSize( displaySize );
			if( displaySize.x > 0 && displaySize.y > 0 )
			{
				uaParamsGET.add( new BasicNameValuePair( "ua_display_w", URLEncoder.encode( Integer.toString(displaySize.x), "UTF-8") ) );
				uaParamsPOST.add( new BasicNameValuePair( "ua_display_w", Integer.toString( displaySize.x ) ) );
				uaParamsGET.add( new BasicNameValuePair( "ua_display_h", URLEncoder.encode( Integer.toString(displaySize.y), "UTF-8") ) );
				uaParamsPOST.add( new BasicNameValuePair( "ua_display_h", Integer.toString( displaySize.y ) ) );
			}
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			disp.getMetrics( displayMetrics );
			// density is the scale relative to 160 dpi. For example, a 320 dpi screen gives 2.0,
			// which is sent as "2.0".
			if( displayMetrics.density > 0 )
			{
				uaParamsGET.add( new BasicNameValuePair( "ua_dpi_scale", URLEncoder.encode( Float.toString(displayMetrics.density), "UTF-8") ) );
				uaParamsPOST.add( new BasicNameValuePair( "ua_dpi_scale", Float.toString( displayMetrics.density ) ) );
			}
			
			LogUtils.debug("######## collectDeviceInfo [ua_display_w]    " + displaySize.x );
			LogUtils.debug("######## collectDeviceInfo [ua_display_h]    " + displaySize.y );
			LogUtils.debug("######## collectDeviceInfo [ua_dpi_scale]    " + displayMetrics.density );
		}
		catch(Exception e)
		{
			LogUtils.debug("Failed to collect display info.");
			LogUtils.printStackTrace( e );
		}
	}
}
