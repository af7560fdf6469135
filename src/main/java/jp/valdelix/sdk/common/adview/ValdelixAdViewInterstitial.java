/*
 * Shows an interstitial ad over the current Activity behind a dimmed backdrop that closes the ad
 * on a tap or on the back key. open and openNative return silently if Utils.initCheck fails,
 * report a parameter error through callBackOnFailedOpen if the activity is null, and otherwise
 * post openMain or openMainNative to the UI thread. Each build step makes a black backdrop whose
 * alpha comes from a 0–100 transparency percentage, locks the activity to its current orientation
 * after saving the previous request, computes a rectangle of distances from each screen edge, and
 * hands it to openAdArea or openAdAreaNative. openMain puts the backdrop in the activity's content
 * view, while openMainNative first shows a display-sized PopupWindow held in the shared _popup and
 * places the backdrop inside it.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * _activity, _conttainer, _popup and _thisInstance are not declared here and come from
 * ValdelixAdViewCore.
 */
public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {
	
	// 縦向きモードの場合のクリップ幅
	private static final int INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN = 608;
	// 縦向きモードの場合のクリップ高さ
	private static final int INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN = 844;
	// 縦向きモードの場合の左側マージン
	private static final int INTERSTITIAL_P_WINDOW_MARGIN_LEFT = 24;
	// 縦向きモードの場合の右側マージン
	private static final int INTERSTITIAL_P_WINDOW_MARGIN_RIGHT = 8;
	// 横向きモードの場合のクリップ幅
	private static final int INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN = 784;
	// 横向きモードの場合のクリップ高さ
	private static final int INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN = 632;
	// 横向きモードの場合の上側マージン
	private static final int INTERSTITIAL_L_WINDOW_MARGIN_TOP = 4;
	// 横向きモードの場合の下側マージン
	private static final int INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM = 4;
	
	public ValdelixAdViewInterstitial(final Activity activity, ValdelixConstsForSDK.SdkType sdkType, final ValdelixListenerContainer conttainer) {
		super(activity, sdkType, conttainer);
		// バックキーでもCLOSEイベント発生させるように設定
		setCloseOnBackKey(true);
		// フルスクリーン設定
		setIsFullScreen(true);
	}
	
	/***
	 * AdViewを開くメソッドです。
	 * 
	 *    alpha          : 背景の透過率を指定(0～100)
	 *    adLocation    : AdView設定画面で生成した広告に付けた管理名を指定
	 * @param alpha
	 */
	public void open(final int alpha ,final String adLocation){
		// An uninitialised container returns with no callback, unlike the null-activity case
		// below, which reports VALDELIX_PARAMETER_ERROR.
		if (!Utils.initCheck(_conttainer) ) {
			return;
		}
		// parameter check
		if (_activity == null) {
			ValdelixException error = new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR);
			callBackOnFailedOpen(error);
			return;
		}
		
		// All view work runs on the UI thread, so open may be called from any thread and returns
		// before the ad is built.
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				openMain(alpha ,adLocation);
			}
		});
	}
	
	/**
	 * Must run on the UI thread and expects _activity to be non-null; open checks both before
	 * posting here.
	 */
	public void openMain(int alpha ,String adLocation){
		// WebViewを追加するViewGroup取得
        // 画面遷移の際にViewの取り扱いをActivityに合わせるためandroid.id.contentを使う
        ViewGroup parent = (ViewGroup)(_activity.findViewById(android.R.id.content));    	
		// 透過率を%⇒8bitの値に変換
		if(alpha < 0){
			alpha = 0;
		}
		if(alpha > 100){
			alpha = 100;
		}
		// The parameter is a transparency, so it is inverted: 0 gives 255 (opaque black), 100
		// gives 0 (invisible), and 30 gives (int)(255 × 0.7) = 178.
		alpha = (int)( (255.0 * ((100.0 - alpha) / 100.0)) );
		
		// 背景にボタンを表示させる対応(クリックで閉じるのと、バックキーでも終了させる対応)
		RelativeLayout bg = new RelativeLayout(_activity);
		bg.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
		// バックグランドクリックで閉じる対応()
		bg.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.debug("### Interstitial: closed by click");
				// 広告枠のPopupWindowを閉じる
				if(_popup != null){
					try{
						// An IllegalArgumentException from dismiss is swallowed so close below
						// still runs.
						_popup.dismiss();
					}catch(IllegalArgumentException e){
						// 無視
					}
					// Clearing _popup means a second tap or back key skips the dismiss and only
					// calls close again.
					_popup = null;
				}
				// 並行して本体部分も閉じる
				_thisInstance.close();
			}
		});
		// Keyイベントを取得(バックキータップでviewを閉じる)
		bg.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey( View view, int keyCode, KeyEvent event ) {
		    	// Only ACTION_UP of the back key closes the ad; its ACTION_DOWN is still consumed
		    	// so the activity never sees either half.
		    	if ( KeyEvent.KEYCODE_BACK == keyCode ) {
		    		if(event.getAction()==KeyEvent.ACTION_UP){
		    			LogUtils.debug("### Interstitial: closed by back-key");
				    	// 広告枠のPopupWindowを閉じる
		    			if(_popup != null){
		    				try{
		    					_popup.dismiss();
		    				}catch(IllegalArgumentException e){
		    					// 無視
		    				}
		    				_popup = null;
		    			}
		    			// 並行して本体部分も閉じる
		    			_thisInstance.close();
		    		}
		    		return true;
		    	}
		    	// Every other key is consumed as well, so while the backdrop has focus no key
		    	// reaches the activity.
		    	return true;
		    }
		});
		
		// 広告の幅・高さを求めて、各パラメータ計算
		int MP = ViewGroup.LayoutParams.MATCH_PARENT;
        // The backdrop fills the content view and takes all touches over the activity, since its
        // click listener consumes them.
        parent.addView(bg, new RelativeLayout.LayoutParams(MP, MP));
        bg.setVisibility(View.VISIBLE);
        
        // The backdrop must hold focus for its OnKeyListener to receive the back key;
        // requestFocusFromTouch is the fallback when plain requestFocus is refused.
        bg.setFocusable(true);
        bg.setFocusableInTouchMode(true);
        if( !bg.requestFocus() ) {
        	bg.requestFocusFromTouch();
        }
        
        // 縦横レイアウト設定
        Configuration config = _activity.getResources().getConfiguration(); 
        // 逆向き(180度・270度回転)の場合はリバース方向で固定する
        int direction = _activity.getWindowManager().getDefaultDisplay().getRotation();
        // Rotations of 180 or 270 degrees choose the reverse constant, so the lock below keeps the
        // screen the way it is currently held.
        boolean useReverse = (direction == Surface.ROTATION_180 || direction == Surface.ROTATION_270);
		int rotate = 0;
		int reqw = 0;
		int reqh = 0;
		Rect reqm = null;
        // 縦モード
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	rotate = useReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	reqw = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
        	reqh = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
        	reqm = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT, 0, INTERSTITIAL_P_WINDOW_MARGIN_RIGHT, 0);
        // 横モード
        }else{
        	rotate = useReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	reqw = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
        	reqh = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
        	reqm = new Rect(0, INTERSTITIAL_L_WINDOW_MARGIN_TOP, 0, INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);
        }
        // 回転状態を保存して設定        
        saveOrientation(_activity.getRequestedOrientation());
        // 画面回転設定
        _activity.setRequestedOrientation(rotate);
		
        // 縦横比を保ったまま広告枠を中央に配置する位置を計算
        int Rwidth = parent.getWidth() - (reqm.left + reqm.right);
        // Margins are subtracted first, so the scaling below works on the space left between them.
        int Rheight = parent.getHeight() - (reqm.top + reqm.bottom);
    	// Scale factors for fitting the reference size (608×844 portrait, 784×632 landscape) into
    	// the remaining space.
    	double rw = (Rwidth / (1.0 * reqw));
    	double rh = (Rheight / (1.0 * reqh));
    	// The smaller factor wins so the ad fits both ways with its aspect ratio kept; e.g. a
    	// 1248×2000 portrait parent gives Rwidth 1216, rw 2.0, rh about 2.37, so 2.0 is used.
    	rw = rw < rh ? rw : rh;
    	int w = Rwidth - (int)(reqw * rw);
    	int h = Rheight - (int)(reqh * rw);
    	// Leftover space is split evenly between opposite sides; in that example w = 0 and h =
    	// 2000 − 1688 = 312, so r = (24, 156, 8, 156).
    	Rect r = new Rect(reqm.left + w / 2, reqm.top + h / 2, reqm.right + w / 2, reqm.bottom + h / 2);
        
    	openAdArea(bg, r, ValdelixConsts.AdModel.INTERSTITIAL, adLocation, ValdelixConsts.AdVerticalAlign.TOP);
	}
	
	/***
	 * AdViewを開くメソッドです。
	 * 
	 *    alpha          :	背景(WebView外)の透過率を指定(0～100)
	 *    adLocation    	: AdView設定画面で生成した広告に付けた管理名を指定
	 *    pos				: 	AdView位置の座標を指定
	 *    length				:	AdView Size
	 *    vAlign			: 広告の表示を中央・上・下に設定します。  < null > -> TOP	
	 * @param alpha
	 */
	public void openNative(final int alpha ,final String adLocation, final String url,  final Point pos,  final int length, final ValdelixConsts.AdVerticalAlign vAlign){
		// Same guards as open; the remaining arguments are passed through to openMainNative
		// untouched.
		if (!Utils.initCheck(_conttainer)) {
			return;
		}
		// parameter check
		if (_activity == null) {
			ValdelixException error = new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR);
			callBackOnFailedOpen(error);
			return;
		}
		
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				openMainNative(alpha ,adLocation, url, pos, length, vAlign);
			}
		});
	}
	/**
	 * Suppresses the warning for reading WINDOW_SERVICE through the _activity instance below.
	 */
	@SuppressWarnings("static-access")
	public void openMainNative(int alpha ,String adLocation, String url, Point pos, int length,  ValdelixConsts.AdVerticalAlign vAlign) {
		LogUtils.debug("########## openMainNative test ##########");
		LogUtils.debug("check getSystemUiVisibility:"+_activity.getWindow().getDecorView().getSystemUiVisibility());
		
		// Reads the decor view's system UI flags and logs which fullscreen, immersive and layout
		// flags are set.
		int sys_flag = _activity.getWindow().getDecorView().getSystemUiVisibility();
		int view_flag = 0;
		if((sys_flag & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {		//full-screen mode, 4
			LogUtils.debug("check SYSTEM_UI_FLAG_FULLSCREEN");
		}
		if((sys_flag & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {	//4096
			LogUtils.debug("check SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
		}
		if((sys_flag & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {	//hide navigation	2
			LogUtils.debug("check SYSTEM_UI_FLAG_HIDE_NAVIGATION");
		}
		if((sys_flag & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0) {	//256
			LogUtils.debug("check SYSTEM_UI_FLAG_LAYOUT_STABLE");
		}
		if((sys_flag & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {	//512
			LogUtils.debug("check SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
		}
		if((sys_flag & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0) {	//1024
			LogUtils.debug("check SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
		}
		
		view_flag = view_flag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;	//4096
		view_flag = view_flag | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;	//256
		view_flag = view_flag | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;	//512
		view_flag = view_flag | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;	//1024
		view_flag = view_flag | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;	//hide navigation	2
		view_flag = view_flag | View.SYSTEM_UI_FLAG_FULLSCREEN;		//full-screen mode, 4
		
		LogUtils.debug("check view_flag:"+view_flag);	//5894
		
		// A null vAlign falls back to TOP.
		ValdelixConsts.AdVerticalAlign avr = ValdelixConsts.AdVerticalAlign.TOP;
		if(vAlign != null){
			avr = vAlign;
		}
		
		int MP = ViewGroup.LayoutParams.MATCH_PARENT;
		LinearLayout vg = new LinearLayout(_activity);
		vg.setLayoutParams(new FrameLayout.LayoutParams(MP, MP));
		
		// vg takes the decor view's current system UI visibility flags.
		vg.setSystemUiVisibility(_activity.getWindow().getDecorView().getSystemUiVisibility());
		
		//実際の画面サイズを取得
		Display display = ((WindowManager) _activity.getSystemService(_activity.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		//通常の領域(稼働領域=小さい)
		int ww = metrics.widthPixels;                   
		// ww and hh start as the metrics size, which can exclude system bars; only the height is
		// replaced below.
		int hh = metrics.heightPixels;
		Point size = new Point(0,0);
		// From API 17, getRealSize supplies the full display height, system bars included, while
		// the width stays from the metrics.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
			hh = size.y;
			LogUtils.debug("check hh:"+hh);

			// API13以上17未満はリフレクションで実サイズを取得
		}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			// On API 13–16 the raw size is read by reflection; if any call fails, hh keeps the
			// metrics height.
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				int width = (Integer) mGetRawW.invoke(display);
				int height = (Integer) mGetRawH.invoke(display);
				size.set(width, height);
				hh = size.y;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Below API 13, getSize fills size but hh is not updated from it.
			display.getSize(size);
		}
		
		int tmpX = 0;
		// showAsDropDown places the popup below the anchor's bottom-left corner, and a y offset of
		// −hh moves it up by its own height.
		int tmpY = -hh;
		
		// _popup is created here and shared with the listeners below; openMain never creates one.
		_popup = new PopupWindow(_activity);
		if(pos != null){
			// Both colours have zero alpha, so vg is transparent whether or not pos is given; the
			// dimming comes from bg.
			vg.setBackgroundColor(Color.argb(0, 0, 255, 0));
		}else{
			vg.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
		// PopupWindowの背景を透明にする
		_popup.setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
		_popup.setContentView(vg);
		_popup.setWidth(ww);
		_popup.setHeight(hh);
		// The popup is shown before its content is finished; bg and the listeners are added to vg
		// afterwards.
		_popup.showAsDropDown(_activity.getWindow().getDecorView(), tmpX, tmpY);
		
		
		// 透過率を%⇒8bitの値に変換
		if(alpha < 0){
			alpha = 0;
		}
		// Same 0..100 clamp and percentage-to-alpha conversion as openMain, applied to the
		// background below.
		alpha = (alpha > 100 ? 100 : alpha);
		alpha = (int)( (255.0 * ((100.0 - alpha) / 100.0)) );
		
		// 背景にボタンを表示させる対応(クリックで閉じるのと、バックキーでも終了させる対応)
		RelativeLayout bg = new RelativeLayout(_activity);
		bg.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
		
		// バックグランドクリックで閉じる対応()
		vg.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.debug("### vgInterstitial: closed by click");
				// 広告枠のPopupWindowを閉じる
				if(_popup != null){
					try{
						_popup.dismiss();
					}catch(IllegalArgumentException e){
						// 無視
					}
					_popup = null;
				}
				// 並行して本体部分も閉じる
				_thisInstance.close();
			}
		});
		// Keyイベントを取得(バックキータップでviewを閉じる)
		vg.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey( View view, int keyCode, KeyEvent event ) {
		    	if ( KeyEvent.KEYCODE_BACK == keyCode ) {
		    		if(event.getAction()==KeyEvent.ACTION_UP){
		    			LogUtils.debug("### Interstitial: closed by back-key");
				    	// 広告枠のPopupWindowを閉じる
		    			if(_popup != null){
		    				try{
		    					_popup.dismiss();
		    				}catch(IllegalArgumentException e){
		    					// 無視
		    				}
		    				_popup = null;
		    			}
		    			// 並行して本体部分も閉じる
		    			_thisInstance.close();
		    		}
		    		return true;
		    	}
		    	return true;
		    }
		});
		
		// bg fills vg and takes focus, as in openMain.
		vg.addView(bg, new RelativeLayout.LayoutParams(MP, MP));
        bg.setVisibility(View.VISIBLE);
        
        bg.setFocusable(true);
        bg.setFocusableInTouchMode(true);
        if( !bg.requestFocus() ) {
        	bg.requestFocusFromTouch();
        }
        
        // 縦横レイアウト設定
        Configuration config = _activity.getResources().getConfiguration();
        
        // 逆向き(180度・270度回転)の場合はリバース方向で固定する
        int direction = _activity.getWindowManager().getDefaultDisplay().getRotation();
        // Below API 9 the reverse orientation is never chosen.
        boolean useReverse =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        		? (direction == Surface.ROTATION_180 || direction == Surface.ROTATION_270) : false;
        
		int rotate = 0;
		int reqw = 0;
		int reqh = 0;
		Rect reqm = null;
        // 縦モード
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	rotate = useReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	reqw = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
        	reqh = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
        	reqm = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT, 0, INTERSTITIAL_P_WINDOW_MARGIN_RIGHT, 0);
        // 横モード
        }else{
        	rotate = useReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	reqw = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
        	reqh = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
        	reqm = new Rect(0, INTERSTITIAL_L_WINDOW_MARGIN_TOP, 0, INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);
        }
        // 回転状態を保存して設定        
        saveOrientation(_activity.getRequestedOrientation());
        // 画面回転設定
        _activity.setRequestedOrientation(rotate);
		
        // Ad Popup View position
        if(pos != null){
        	// With a given pos the ad is a length-sized box at pos; e.g. ww 1080, hh 1920, pos
        	// (100, 200), length 600 gives a right distance of 380 and a bottom distance of 1120
        	// before the fixed 60 is added.
        	final int length_right = ww - length - pos.x;
        	int length_bot = hh - length - pos.y;
        	
        	// bottom fixed length = 60
        	length_bot = length_bot + 60;
        	
        	// Top is pos.y plus one pixel; that example gives r = (100, 201, 380, 1180).
        	Rect r = new Rect(pos.x, pos.y + 1, length_right, length_bot);
        	openAdAreaNative(bg, r, ValdelixConsts.AdModel.INTERSTITIAL, adLocation, avr, url);
        }else{
	        // vg has just been added to the popup and is not measured yet, so the popup's size
	        // set above is used.
	        int Rwidth = ww - (reqm.left + reqm.right);
	        // Same centred fit as openMain but measured against ww and hh.
	        int Rheight = hh - (reqm.top + reqm.bottom);
	    	double rw = (Rwidth / (1.0 * reqw));
	    	double rh = (Rheight / (1.0 * reqh));
	    	// E.g. landscape with ww 2000 and hh 1272 gives Rheight 1264, rw about 2.55 and rh
	    	// 2.0, so d = 2.0.
	    	double d = rw < rh ? rw : rh;
	    	int w = Rwidth - (int)(reqw * d);
	    	int h = Rheight - (int)(reqh * d);
	    	// Continuing that example, w = 2000 − 1568 = 432 and h = 0, so r = (216, 4, 216, 4).
	    	Rect r = new Rect(reqm.left + w / 2, reqm.top + h / 2, reqm.right + w / 2, reqm.bottom + h / 2);
	    	
	    	// Debug logs of the sizes, scale factors and resulting rectangle.
	    	LogUtils.debug("#### IST: " + Rwidth +"," + Rheight + " , " + d + " : " + rw + "/" + rh);
	    	LogUtils.debug("#### IST:P: " + reqw + "," + reqh + " / " + (reqw * d) + "," + (reqh * d));
	    	LogUtils.debug("#### IST:P: " + r.left + "," + r.top + "," + r.right + "," + r.bottom);
	        
	    	// The centred rectangle goes to openAdAreaNative with the resolved alignment and the
	    	// url.
	    	openAdAreaNative(bg, r, ValdelixConsts.AdModel.INTERSTITIAL, adLocation, avr, url);
        }
	}
}
