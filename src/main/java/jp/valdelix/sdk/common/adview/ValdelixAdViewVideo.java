/*
 * Shows a full-screen video ad on top of the activity's content view, with overlay controls built
 * from downloaded images, a remaining-time label and an end page shown in a web view. The
 * constructor first calls parseQuery(), which fills fields and a base analytics parameter list. It
 * then calls prepare(), which builds the view tree, starts one download per control image,
 * registers the player listeners and sets the video source from the cache or from the network.
 * Playback events post an AN-4 status through the shared AN4JsonHandler: 1 on first play, 2 when
 * the video finishes, and 3 or 4 on download taps. close() notifies the listener container once
 * and then destroy() stops the player, the once-a-second scheduler and the headphone receiver, and
 * removes the whole overlay.
 */
package jp.valdelix.sdk.common.adview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画再生ビュークラス
 * 
 */
@SuppressWarnings("deprecation")
public class ValdelixAdViewVideo extends VideoView
{
	/**
	 * Host activity: its content view receives the overlay, and its UI thread runs the view
	 * changes posted from download callbacks and from the scheduler.
	 */
	protected Activity								_activity			= null;
	/**
	 * Listener container for lifecycle callbacks; each callBackOn* method checks it for null and
	 * does nothing when it is absent.
	 */
	protected ValdelixListenerContainer			_container			= null;
	/**
	 * Passed only to the web view factory; every analytics post and the conversion record use the
	 * recommend SDK type regardless.
	 */
	protected ValdelixConstsForSDK.SdkType			_sdkType			= null;
	/**
	 * When true, the poster image is skipped and playback starts 200 ms after the player is
	 * prepared.
	 */
	protected boolean								_autoPlay			= false;

	// Query
	private String									_query				= null;
	/**
	 * URL-decoded video source; prepare() reads it unconditionally, because its last path segment
	 * names the cached copy.
	 */
	private String									movie_url			= null;
	/**
	 * Used only when it is longer than one character and auto-play is off; its last path segment
	 * names the local cache file under res/.
	 */
	private String									poster_url_rect		= null;
	/**
	 * Completed by parseQuery() with is_sdk=1 and, when present, ad_id_to, ad_type and ad_model;
	 * goToStore() loads it.
	 */
	private String									store_url			= null;
	/**
	 * The end page loads only when both ad_id_to and ad_id_from are non-null; otherwise finishing
	 * the video closes the ad.
	 */
	private String									ad_id_to			= null;
	/**
	 * Also written into the conversion record, along with country, category and ad type, before
	 * the store opens.
	 */
	private String									ad_id_from			= null;
	/**
	 * Only the exact string "1" turns sound on: full volume, the sound-on icon, the sound-use
	 * callback and the headphone receiver. Any other value, null included, mutes the player.
	 */
	private String									movie_voice_flg		= null;
	/**
	 * Looked up in the own-ad parse list to choose between launching an installed app and opening
	 * the store.
	 */
	private String									appli_id_to			= null;
	/**
	 * Sent in the analytics parameters, appended to store_url and written to the conversion
	 * record.
	 */
	private String									ad_type				= null;
	/**
	 * country_code and category_id are read only when downloadNow() writes the conversion record.
	 */
	private String									country_code		= null;
	private String									category_id			= null;
	
	/**
	 * Created and registered only on the sound-on path, which is why destroy() unregisters it only
	 * when it is non-null.
	 */
	private BroadcastReceiver						audioBecomingNoisy	= null;
	/**
	 * Set only after a started notice has actually reached a non-null container;
	 * callBackOnSoundUseFinished() sends nothing until it is set.
	 */
	private boolean									hasCalledOnSoundUseStarted	= false;
	/**
	 * Lets OnMovieFinished fire once even though both the completion path and the late-error path
	 * call it; callBackOnSoundUseStarted() resets it.
	 */
	private boolean									hasCalledOnMovieFinished	= false;

	// AN-4
	private boolean hasSentAN4Status1 = false;
	/**
	 * Base analytics pairs built once by parseQuery(). Each post copies this list and adds its own
	 * status pair, so posting never changes it. destroy() clears it, and an end-page build that
	 * finds it empty closes the ad.
	 */
	private final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
	
	/**
	 * One handler shared by every status post. Any post answered with the expected error_code sets
	 * hasSentAN4Status1, and after that play() no longer sends status 1.
	 */
	private final ValdelixHttpJsonResponseHandler AN4JsonHandler = new ValdelixHttpJsonResponseHandler() {

		@Override
		protected void onSuccess(JSONObject responseJson)
		{
			try
			{
				// Only this exact code counts as success. getString throws JSONException when
				// error_code is absent, and control then lands in the catch block.
				if ("100000000".equals(responseJson.getString("error_code")))
				{
					hasSentAN4Status1 = true;
					LogUtils.debug("########## Success : AN-4 Success. ##########");
					LogUtils.debug(responseJson.toString(4));
				}
				else
				{
					LogUtils.debug("########## Error 1 : AN-4 Error. ##########");
					LogUtils.debug(responseJson.toString(4));
				}
			} catch (JSONException e)
			{
				LogUtils.debug("########## Error 2 : AN-4 Error. ##########");
				LogUtils.printStackTrace(e);
			}
		}

		@Override
		protected void onFailure(Throwable e,
				JSONObject responseJson)
		{
			// A failure leaves hasSentAN4Status1 unchanged, so if status 1 has not yet been
			// confirmed the next play() posts it again. The stack trace is logged only when a
			// response body came back.
			LogUtils.debug("########## Error 3 : AN-4 Error. ##########");
			if (responseJson != null)
			{
				LogUtils.debug(responseJson.toString());
				LogUtils.printStackTrace(e);
			}

		}
	};

	/**
	 * Overlay holding the controls and the time row. A touch during playback toggles it, and the
	 * scheduler hides it about three seconds after the last such touch.
	 */
	private RelativeLayout							UILayout			= null;
	/**
	 * Each control view is created inside its own download callback and stays null until that file
	 * arrives; setVisibility() skips null views.
	 */
	private ImageView								ivPoster			= null;
	private ImageView								ivPlay				= null;
	private ImageView								ivStop				= null;
	private ImageView								ivBack				= null;
	private ImageView								ivDl				= null;
	private ImageView								ivSound				= null;

	/**
	 * Visible from prepare() until onPrepared. The play-button callback checks it to decide
	 * whether to hide the button it has just built.
	 */
	private ProgressBar								pbar				= null;
	/**
	 * Remaining-time label. It stays null until the sound icon downloads, and stays null for good
	 * if that download fails; the scheduler skips the update while it is null.
	 */
	private TextView								tvTime				= null;
	/**
	 * Full-screen error text; tapping it closes the ad.
	 */
	private TextView								tvError				= null;
	/**
	 * Scaled height of the back button. The right-hand row for the sound icon and time takes this
	 * height, so if that row is built before the back image arrives it gets height 0.
	 */
	private int										topHeight			= 0;

	/**
	 * Wall-clock milliseconds of the last ACTION_UP seen during playback; the scheduler hides the
	 * overlay once more than 2900 ms have passed since then.
	 */
	private long									lastTouch			= 0;

	/**
	 * Shows the end page and the store; it is created in prepare() but attached to the parent only
	 * when the video first finishes.
	 */
	private ValdelixAdViewCore							webView				= null;
	/**
	 * Single thread that drives the once-a-second UI refresh; destroy() shuts it down.
	 */
	private final ScheduledExecutorService			scheduler			= Executors.newScheduledThreadPool(1);

	/**
	 * isClosing and isDestroying make the bodies of close() and destroy() run once, even though
	 * several callbacks and buttons reach them.
	 */
	private boolean									isClosing			= false;
	private boolean									isDestroying		= false;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 * @param conttainer
	 * @param sdkType
	 * @param query
	 * @param autoPlay
	 */
	public ValdelixAdViewVideo(Activity activity, ValdelixListenerContainer conttainer, ValdelixConstsForSDK.SdkType sdkType, String query,
			boolean autoPlay)
	{
		super(activity);

		_activity = activity;
		_container = conttainer;
		_sdkType = sdkType;
		_query = query;
		_autoPlay = autoPlay;

		// Must run before prepare(), which reads movie_url, poster_url_rect and movie_voice_flg;
		// the player listeners also read the parameter list that it fills.
		parseQuery();

		prepare();
	}

	/**
	 * UI ViewGroup の表示
	 */
	private void setUILayoutVisible()
	{
		this.setVisibility(UILayout, View.VISIBLE);
	}

	/**
	 * UI ViewGroup の非表示
	 */
	private void setUILayoutInvisible()
	{
		this.setVisibility(UILayout, View.INVISIBLE);
	}

	/**
	 * ポスター画像の非表示
	 */
	private void setPosterImageInvisible()
	{
		this.setVisibility(ivPoster, View.INVISIBLE);
	}
	/**
	 * 再生ボタンの表示
	 */
	private void setPlayButtonVisible()
	{
		this.setVisibility(ivPlay, View.VISIBLE);
	}

	/**
	 * 再生ボタンの非表示
	 */
	private void setPlayButtonInvisible()
	{
		this.setVisibility(ivPlay, View.INVISIBLE);
	}

	/**
	 * 停止ボタンの表示
	 */
	private void setStopButtonVisible()
	{
		this.setVisibility(ivStop, View.VISIBLE);
	}

	/**
	 * 停止ボタンの非表示
	 */
	private void setStopButtonInvisible()
	{
		this.setVisibility(ivStop, View.INVISIBLE);
	}

	/**
	 * プログレスバーの表示
	 */
	private void setProgressBarVisible()
	{
		this.setVisibility(pbar, View.VISIBLE);
	}

	/**
	 * プログレスバーの非表示
	 */
	private void setProgressBarInvisible()
	{
		this.setVisibility(pbar, View.INVISIBLE);
	}

	/**
	 * WebViewの表示
	 */
	private void setWebViewVisible()
	{
		this.setVisibility(webView, View.VISIBLE);
	}
	/**
	 * WebViewの非表示
	 */
	private void setWebViewInvisible()
	{
		this.setVisibility(webView, View.INVISIBLE);
	}

	/**
	 * エラーメッセージの表示
	 */
	private void setErrorMessageVisible()
	{
		this.setVisibility(tvError, View.VISIBLE);
	}
	/**
	 * エラーメッセージの非表示
	 */
	private void setErrorMessageInvisible()
	{
		this.setVisibility(tvError, View.INVISIBLE);
	}

	/**
	 * 表示／非表示の設定
	 * setVisibilityとbringToFront()を同時に実施する
	 * @param view View
	 * @param visibility 表示／非表示の設定
	 */
	private void setVisibility(View view, int visibility)
	{
		// Null views are skipped because many controls exist only after their download finishes.
		// bringToFront() also raises the view above its siblings on every visibility change, so
		// the most recently changed view draws on top.
		if (view != null)
		{
			view.setVisibility(visibility);
			view.bringToFront();
		}
	}

	/**
	 * コンテナの OnOpened() コールバック
	 */
	protected void callBackOnOpened()
	{
		if (_container != null)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnOpened()");
			_container.OnOpened();
		}
	}

	/**
	 * コンテナの OnClosed() コールバック
	 */
	protected void callBackOnClosed()
	{
		if (_container != null)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnClosed()");
			_container.OnClosed();
		}
	}

	/**
	 * コンテナの OnLoaded() コールバック
	 */
	protected void callBackOnLoaded()
	{
		if (_container != null)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	/**
	 * コンテナの OnSoundUseStarted() コールバック
	 */
	protected void callBackOnSoundUseStarted()
	{
		// Both flags change only when a container exists; with no container,
		// callBackOnSoundUseFinished() therefore stays silent as well.
		if (_container != null)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnSoundUseStarted()");
			_container.OnSoundUseStarted();
			// 通知が行われたフラグをON
			hasCalledOnSoundUseStarted = true;
			// 動画終了コールバックが行われるフラグをOFF
			hasCalledOnMovieFinished = false;
		}
	}

	/**
	 * コンテナの OnSoundUseFinished() コールバック
	 */
	protected void callBackOnSoundUseFinished()
	{
		if (_container != null)
		{
			if (hasCalledOnSoundUseStarted)
			{
				LogUtils.debug("### ValdelixAdViewVideo: call OnSoundUseFinished()");
				_container.OnSoundUseFinished();
			}
		}
	}

	/**
	 * コンテナの OnMovieFinished() コールバック
	 */
	protected void callBackOnMovieFinished()
	{
		if (_container != null)
		{
			if (!hasCalledOnMovieFinished)
			{
				LogUtils.debug("### ValdelixAdViewVideo: call OnMovieFinished()");
				_container.OnMovieFinished();
				// 通知が行われたフラグをON
				hasCalledOnMovieFinished = true;
			}
		}
	}
	
	
	/**
	 * 動画再生準備
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void prepare()
	{
		// Runs inside the constructor. Image downloads finish asynchronously, so the controls
		// attach in whatever order their files arrive, while the video and its listeners are set
		// up in this call.
		LogUtils.debug("### ValdelixAdViewVideo: prepare() start");

		// The overlay is added on top of the activity's content root, so the activity's layout
		// must already be set and this must run on the UI thread, as Android view changes require.
		ViewGroup root = (ViewGroup) _activity.findViewById(android.R.id.content);

		final RelativeLayout parent = new RelativeLayout(_activity);
		parent.setBackgroundColor(Color.argb(255, 0, 0, 0));
		root.addView(parent, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		parent.setVisibility(View.VISIBLE);
		// Touches on the black parent outside the video are passed to this view's onTouchEvent, so
		// they toggle the overlay as well.
		parent.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return onTouchEvent(event);
			}
		});

		final RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// The video is added first, so children added later (poster, overlay, error text, web
		// view) draw above it.
		parent.addView(this, containerParams);

		// フォーカス関連
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Focus lets the Back key reach onKeyUp(); touch-mode focus is the fallback when a plain
		// focus request fails.
		if (!requestFocus())
		{
			requestFocusFromTouch();
		}

		final DisplayMetrics metrics = new DisplayMetrics();
		_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The control images are sized for a 480-pixel-wide screen. On a 1080-pixel-wide display
		// scaled is 2.25, so a 100x60 bitmap is shown at 225x135.
		final float scaled = metrics.widthPixels / 480.0f;

		UILayout = new RelativeLayout(_activity);
		UILayout.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLargeInverse);
		pbar.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// ネイティブのプログレス
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		UILayout.addView(pbar, params);

		// ネイティブのエラーメッセージ
		tvError = new TextView(_activity);
		tvError.setText(ValdelixAdViewOwn.VIDEO_AD_UI_ERROR_TEXT);
		tvError.setTextColor(Color.LTGRAY);
		tvError.setBackgroundColor(Color.argb(170, 0, 0, 0));
		tvError.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		tvError.setGravity(Gravity.CENTER);
		tvError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
		// The error text covers the whole overlay, so a tap anywhere on it closes the ad.
		tvError.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});
		// The error text starts hidden and the spinner starts visible; onPrepared or onError later
		// decides which one changes.
		setErrorMessageInvisible();
		setProgressBarVisible();

		webView = ValdelixWebViewActivity.createWebView(_activity, _sdkType, _container);
		// The custom client routes the end page's repeat, store and close links back to this view.
		final ValdelixWebViewClient wvc = new WebViewClientForAdViewVideo(_activity, _container, this);
		webView.setWebViewClient(wvc);

		WebSettings webSettings = webView.getSettings();

		// Java Script の有効化
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// The poster is used only for manual play. In that case, UILayout and tvError are added
		// after the poster arrives so they stack above it, or without it if its download fails.
		if (poster_url_rect != null && poster_url_rect.length() > 1 && !_autoPlay)
		{

			// The poster is cached as res/ plus the last path segment of its URL; for example, a
			// URL ending in img/p1.png is stored as res/p1.png.
			StorageFileManager.getFile(poster_url_rect, "res/"
				+ poster_url_rect.substring(poster_url_rect.lastIndexOf("/") + 1), new StorageFileManager.StorageManagerHandler()
			{
	
				@Override
				public void onFinished(String url, String localPath)
				{
					// The bitmap is decoded in the callback, but the views are attached through
					// runOnUiThread.
					ivPoster = new ImageView(_activity);
					ivPoster.setImageBitmap(BitmapFactory.decodeFile(localPath));
					_activity.runOnUiThread(new Runnable()
					{
	
						@Override
						public void run()
						{
							parent.addView(ivPoster, containerParams);
	
							parent.addView(UILayout);
	
							parent.addView(tvError);
						}
					});
	
				}
	
				@Override
				public void onFailed(String url, Exception e)
				{
					LogUtils.printStackTrace(e);
					_activity.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							parent.addView(UILayout);

							parent.addView(tvError);
						}
					});
				}
			});
		}
		else
		{
			// Without a poster, the overlay and error text are still attached through a UI-thread
			// post, so they appear only after prepare() returns.
			_activity.runOnUiThread(new Runnable()
			{
	
				@Override
				public void run()
				{
					parent.addView(UILayout);

					parent.addView(tvError);
				}
			});
		}

		// 再生ボタン
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + ValdelixAdViewOwn.VIDEO_AD_UI_URL_PLAY, ValdelixAdViewOwn.VIDEO_AD_UI_URL_PLAY,
			new StorageFileManager.StorageManagerHandler()
			{
	
				@Override
				public void onFinished(String url, String localPath)
				{
					ivPlay = new ImageView(_activity);
					Bitmap b = BitmapFactory.decodeFile(localPath);
					ivPlay.setImageBitmap(b);
					// The on-screen size is the bitmap size times scaled, and the button is
					// centred in the overlay; the stop button uses the same rule.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
							(int) (b.getHeight() * scaled));
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					ivPlay.setLayoutParams(params);
					ivPlay.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							play();
						}
					});
					// Hidden until the video is prepared (the progress bar shows until then) and
					// while it plays; a video prepared before this download shows the button.
					if (pbar.getVisibility() == View.VISIBLE || isPlaying())
					{
						setPlayButtonInvisible();
					}
					
					_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							UILayout.addView(ivPlay);
						}
					});
					
				}
	
				@Override
				public void onFailed(String url, Exception e)
				{
					LogUtils.printStackTrace(e);
					// Without a play button the ad cannot be started, so a failed download closes
					// it. The stop, back and download images do the same, while a failed sound
					// icon only logs.
					close();
				}
			});
		// 停止ボタン
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + ValdelixAdViewOwn.VIDEO_AD_UI_URL_STOP, ValdelixAdViewOwn.VIDEO_AD_UI_URL_STOP,
			new StorageFileManager.StorageManagerHandler()
			{
	
				@Override
				public void onFinished(String url, String localPath)
				{
					ivStop = new ImageView(_activity);
					Bitmap b = BitmapFactory.decodeFile(localPath);
					ivStop.setImageBitmap(b);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
							(int) (b.getHeight() * scaled));
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					ivStop.setLayoutParams(params);
					ivStop.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							stop();
						}
					});
					// Stays hidden until play() shows it.
					setStopButtonInvisible();
					
					_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							UILayout.addView(ivStop);
						}
					});

				}
	
				@Override
				public void onFailed(String url, Exception e)
				{
					LogUtils.printStackTrace(e);
					close();
				}
			});
		// 戻る・閉じる
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK, ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK,
			new StorageFileManager.StorageManagerHandler()
			{
	
				@Override
				public void onFinished(String url, String localPath)
				{
					ivBack = new ImageView(_activity);
					Bitmap b = BitmapFactory.decodeFile(localPath);
					ivBack.setImageBitmap(b);
					// Stores the scaled back-button height so the sound and time row on the right
					// can match it.
					topHeight = (int) (b.getHeight() * scaled);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled), topHeight);
					// Back button at the top left; the download button goes at the bottom centre.
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					ivBack.setLayoutParams(params);
					ivBack.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							close();
						}
					});
					
					_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							UILayout.addView(ivBack);
						}
					});
				}
	
				@Override
				public void onFailed(String url, Exception e)
				{
					LogUtils.printStackTrace(e);
					close();
				}
			});
		// ダウンロードボタン
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL, ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL,
			new StorageFileManager.StorageManagerHandler()
			{

				@Override
				public void onFinished(String url, String localPath)
				{
					ivDl = new ImageView(_activity);
					Bitmap b = BitmapFactory.decodeFile(localPath);
					ivDl.setImageBitmap(b);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
							(int) (b.getHeight() * scaled));
					params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					ivDl.setLayoutParams(params);
					ivDl.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// false posts status 3, the tap during playback; the end page's store
							// link calls downloadNow(true), which posts status 4.
							downloadNow(false);
						}
					});
					
					_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							UILayout.addView(ivDl);
						}
					});
				}

				@Override
				public void onFailed(String url, Exception e)
				{
					LogUtils.printStackTrace(e);
					close();
				}
			});

		// タッチ音を消し、音声設定に応じたアイコンを表示する。
		setSoundEffectsEnabled(false);
		// The sound icon is chosen by the same "1" test that sets the player volume in onPrepared.
		String soundPartsUrl;
		if ("1".equals(movie_voice_flg))
		{
			soundPartsUrl = ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_ON;

			// 音声使用オン通知
			callBackOnSoundUseStarted();

			/* イヤホンの接続が解除されたら停止する.*/
			audioBecomingNoisy = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Only active playback is paused when headphones are unplugged; a paused or
					// finished video is left as it is.
					if (isPlaying())
					{
						stop();
					}
				}
			};
			// This is the only place the receiver is registered; destroy() unregisters it.
			_activity.registerReceiver(audioBecomingNoisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		else
		{
			soundPartsUrl = ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_OFF;
		}
		// A failure here only logs, and the ad stays open without the sound icon or the time
		// label.
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + soundPartsUrl, soundPartsUrl, new StorageFileManager.StorageManagerHandler()
		{
			@Override
			public void onFinished(String url, String localPath)
			{
				ivSound = new ImageView(_activity);
				Bitmap b = BitmapFactory.decodeFile(localPath);
				ivSound.setImageBitmap(b);
				ivSound.setLayoutParams(new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
						(int) (b.getHeight() * scaled)));

				// 残り時間の表示
				LinearLayout.LayoutParams paramTime = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// The time label sits 16 scaled pixels to the right of the sound icon, which is 36
				// pixels on a 1080-wide screen.
				paramTime.leftMargin = (int) (scaled * 16f);
				paramTime.topMargin = 0;
				tvTime = new TextView(_activity);
				tvTime.setLayoutParams(paramTime);
				// Placeholder text until the first scheduler tick after this label exists.
				tvTime.setText("-00:00");
				tvTime.setGravity(Gravity.CENTER_VERTICAL);
				tvTime.setTextColor(Color.LTGRAY);
				tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);

				_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The row height is topHeight as read when this runnable runs, which lines
						// the row up with the back button across the top.
						final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, topHeight);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

						LinearLayout rightSide = new LinearLayout(_activity);
						rightSide.setOrientation(LinearLayout.HORIZONTAL);
						rightSide.setLayoutParams(params);
						rightSide.setGravity(Gravity.CENTER_VERTICAL);
						rightSide.addView(ivSound);
						rightSide.addView(tvTime);
						UILayout.addView(rightSide);
					}
				});
				
			}

			@Override
			public void onFailed(String url, Exception e)
			{
				LogUtils.printStackTrace(e);
			}
		});

		// リスナ登録
		setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{

			@Override
			public void onPrepared(MediaPlayer mp)
			{
				LogUtils.debug("### VideoView: onPrepared");

				if ("1".equals(movie_voice_flg))
				{
					mp.setVolume(1f, 1f);
				}
				else
				{
					mp.setVolume(0f, 0f);
				}
				// Preparation ends the loading state: the spinner goes, the play button shows if
				// it has arrived, and only then does OnOpened fire.
				setProgressBarInvisible();

				setPlayButtonVisible();

				callBackOnOpened();

				if (_autoPlay)
				{
					// A Handler created this way posts to the looper of the thread running
					// onPrepared; play() runs 200 ms later.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							LogUtils.debug("■■■■■■■■■■■■ play");
							play();

						}
					}, 200);
				}
			}
		});

		setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			@SuppressLint("SetJavaScriptEnabled")
			public void onCompletion(MediaPlayer mp)
			{
				LogUtils.debug("### VideoView: onCompletion");

				// AN-4で使うステータスのコールバックをよぶ
				callBackOnMovieFinished();

				// AN-4 status = 2
				final List<BasicNameValuePair> _parameters = new ArrayList<BasicNameValuePair>();
				// Copied so that adding status 2 leaves the shared base list untouched.
				_parameters.addAll(parameters);
				_parameters.add(new BasicNameValuePair("status", "2"));
				ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
				client.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), _parameters, AN4JsonHandler);

				LogUtils.debug("### 終了画面の表示");
				// 裏からwebViewを表示する 全画面に表示するため。
				if (webView.getParent() == null)
				{
					// Attached only once; a replay that finishes again reuses the web view already
					// in the parent.
					parent.addView(webView);
					LogUtils.debug("### 終了画面を追加 parent.addView(webView)");
				}

				// An empty list means parseQuery() had no query or destroy() already cleared it,
				// and in both cases the ad closes.
				if(parameters.size() != 0)
				{
					StringBuilder sb = new StringBuilder();
					for (BasicNameValuePair param : parameters)
					{
						// Six of the ten pairs form the end-page query, in list order. For
						// example, impression_id=i9, ad_model=m, ad_location=top, creative_id=c1,
						// display_number=3 and install_flg=0 give
						// ?impression_id=i9&ad_model=m&ad_location=top&creative_id=c1&display_number=3&install_flg=0.
						// A null or empty value among them closes the ad.
						if ("creative_id".equals(param.getName())
							|| "ad_location".equals(param.getName())
							|| "ad_model".equals(param.getName())
							|| "impression_id".equals(param.getName())
							|| "install_flg".equals(param.getName())
							|| "display_number".equals(param.getName()))
						{
							// 必要なパラメタが空であれば、終了(error)
							if(TextUtils.isEmpty(param.getValue()))
							{
								LogUtils.debug("### 必要なパラメタがないので終了2");
								close();
								return;
							}
							try
							{
								// The first pair added gets ? and each later pair gets &.
								if (sb.length() == 0)
								{
									sb.append("?");
								}
								else
								{
									sb.append("&");
								}
								// Values are UTF-8 URL-encoded, so a space becomes + and a slash
								// becomes %2F.
								sb.append(param.getName()).append("=").append(URLEncoder.encode(param.getValue(), "utf-8"));
							}
							catch (UnsupportedEncodingException e)
							{
								// 起きえないので無視
							}
						}
					}
					// ad_id_to and ad_id_from are appended after the six pairs without URL
					// encoding.
					if (ad_id_to != null)
					{
						sb.append("&ad_id_to=").append(ad_id_to);
						if (ad_id_from != null)
						{
							sb.append("&ad_id_from=").append(ad_id_from);
							// The overlay is hidden so that only the web view shows the end page.
							setUILayoutInvisible();

							LogUtils.debug("### 終了ページをロード");
							webView.loadUrl(ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END.getUrl() + sb.toString());

							setWebViewVisible();
						}
						else
						{
							// 必要なパラメタが空であれば、終了(error)
							LogUtils.debug("### 必要なパラメタがないので終了4");
							close();
							return;
						}
					}
					else
					{
						// 必要なパラメタが空であれば、終了(error)
						LogUtils.debug("### 必要なパラメタがないので終了3");
						close();
						return;
					}
				}
				else
				{
					// 必要なパラメタが空であれば、終了(error)
					LogUtils.debug("### 必要なパラメタがないので終了1");
					close();
					return;
				}
			}
		});

		setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				LogUtils.debug("### VideoView: onError");
				if (mp != null)
				{
					// getDuration() and getCurrentPosition() return milliseconds.
					int totalTime = mp.getDuration();
					int currentTime = mp.getCurrentPosition();
					// The check uses integer arithmetic. At 27000 ms of a 30000 ms video,
					// 27000*100/30000 is 90, so the video counts as finished. At 26900 ms the
					// result is 89, and the error text is shown instead.
					if (totalTime > 0 && currentTime > 0 && (currentTime * 100 / totalTime) >= 90)
					{
						// AN-4で使うステータスのコールバックをよぶ
						callBackOnMovieFinished();

						// AN-4 status = 2
						final List<BasicNameValuePair> _parameters = new ArrayList<BasicNameValuePair>();
						_parameters.addAll(parameters);
						_parameters.add(new BasicNameValuePair("status", "2"));
						ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
						client.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), _parameters, AN4JsonHandler);

						LogUtils.debug("### 終了画面の表示");
						// 裏からwebViewを表示する 全画面に表示するため。
						if (webView.getParent() == null)
						{
							parent.addView(webView);
							LogUtils.debug("### 終了画面を追加 parent.addView(webView)");
						}

						if(parameters.size() != 0)
						{
							StringBuilder sb = new StringBuilder();
							for (BasicNameValuePair param : parameters)
							{
								if ("creative_id".equals(param.getName())
									|| "ad_location".equals(param.getName())
									|| "ad_model".equals(param.getName())
									|| "impression_id".equals(param.getName())
									|| "install_flg".equals(param.getName())
									|| "display_number".equals(param.getName()))
								{
									// 必要なパラメタが空であれば、終了(error)
									if(TextUtils.isEmpty(param.getValue()))
									{
										LogUtils.debug("### 必要なパラメタがないので終了2");
										close();
										return true;
									}
									try
									{
										if (sb.length() == 0)
										{
											sb.append("?");
										}
										else
										{
											sb.append("&");
										}
										sb.append(param.getName()).append("=")
												.append(URLEncoder.encode(param.getValue(), "utf-8"));
									}
									catch (UnsupportedEncodingException e)
									{
										// 起きえないので無視する
									}
								}
							}
							if (ad_id_to != null)
							{
								sb.append("&ad_id_to=").append(ad_id_to);
								if (ad_id_from != null)
								{
									sb.append("&ad_id_from=").append(ad_id_from);
									setUILayoutInvisible();

									LogUtils.debug("### 終了ページをロード");
									webView.loadUrl(ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END.getUrl() + sb.toString());

									setWebViewVisible();
									// Returning true tells the player the error was handled, so
									// VideoView shows no dialog of its own and does not call the
									// completion listener.
									return true;
								}
								else
								{
									// 必要なパラメタが空であれば、終了(error)
									LogUtils.debug("### 必要なパラメタがないので終了4");
									close();
									return true;
								}
							}
							else
							{
								// 必要なパラメタが空であれば、終了(error)
								LogUtils.debug("### 必要なパラメタがないので終了3");
								close();
								return true;
							}
						}
						else
						{
							// 必要なパラメタが空であれば、終了(error)
							LogUtils.debug("### 必要なパラメタがないので終了1");
							close();
							return true;
						}
					}
				}
				// Errors before 90 percent, or with no player instance, hide the overlay and show
				// the error text, which closes the ad when tapped.
				showErrorMessage();
				return true;
			}
		});

		// OnLoaded fires before the video source is set, so listeners receive it before OnOpened
		// from onPrepared.
		callBackOnLoaded();
		LogUtils.debug("##################### VideoView: setVideo");
		// The cache name is /movie plus the URL's last path segment; for example, a URL ending in
		// v/ad1.mp4 maps to /movie/ad1.mp4.
		String movie_file = "/movie" + movie_url.substring(movie_url.lastIndexOf("/"));
		LogUtils.debug("##################### movie_file : "+movie_file);
		// A cached copy plays from the cache directory; otherwise the video streams from
		// movie_url.
		if(StorageFileManager.checkStoragefile(movie_file))
		{
			LogUtils.debug("##################### setVideoPath : "+StorageFileManager.getCacheDirPath() + movie_file);
			setVideoPath(StorageFileManager.getCacheDirPath() + movie_file);
		}
		else
		{
			setVideoURI(Uri.parse(movie_url));
		}

		// 画面を監視
		final Runnable execOnUI = new Runnable()
		{
			@Override
			public void run()
			{
				// タイムを更新する。
				if (tvTime != null)
				{
					// Remaining whole seconds. A duration of 95000 ms and a position of 12300 ms
					// give 82, which is shown as -01:22.
					final int remainTime = (getDuration() - getCurrentPosition()) / 1000;
					tvTime.setText(String.format("-%02d:%02d", remainTime / 60, remainTime % 60));
				}

				// 約3秒間操作がない場合UIを非表示にする。
				if (UILayout != null)
				{
					if (UILayout.getVisibility() == View.VISIBLE)
					{
						// 再生中の操作でのみ3秒間操作なしを検出
						if (isPlaying())
						{
							// Ticks come one second apart, so a touch at time t hides the overlay
							// on the first tick after t+2900 ms, roughly three seconds later.
							if (System.currentTimeMillis() - lastTouch > 2900)
							{
								setUILayoutInvisible();
							}
						}
					}
				}
			}
		};

		// スケジューラー
		final Runnable execOnScheduler = new Runnable()
		{

			@Override
			public void run()
			{
				// The scheduler thread only posts the work; every view read and write in execOnUI
				// happens on the UI thread.
				_activity.runOnUiThread(execOnUI);
			}
		};
		// The first tick comes after one second and then one every second, until destroy() shuts
		// the scheduler down.
		scheduler.scheduleAtFixedRate(execOnScheduler, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * 再生
	 */
	public void play()
	{
		super.start();
		// The poster and play button are hidden and the stop button is shown inside the now-hidden
		// overlay, so the stop button appears when a touch reveals the overlay.
		setPosterImageInvisible();
		setPlayButtonInvisible();
		setStopButtonVisible();
		setUILayoutInvisible();

		// 再生開始ステータスが未送信であれば送信する。
		if(!hasSentAN4Status1)
		{
			// AN-4 status = 1
			final List<BasicNameValuePair> _parameters = new ArrayList<BasicNameValuePair>();
			// Copied so that status 1 is not added to the shared list.
			_parameters.addAll(parameters);
			_parameters.add(new BasicNameValuePair("status", "1"));
			ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
			client.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), _parameters, AN4JsonHandler);
		}
	}

	/**
	 * 一時停止
	 */
	public void stop()
	{
		// Pausing shows the overlay with the play button. The scheduler's auto-hide and the touch
		// toggle act only while playing, so the overlay stays up.
		super.pause();
		setStopButtonInvisible();
		setPlayButtonVisible();
		setUILayoutVisible();

	}

	/**
	 *　最後まで再生したあとに停止した場合
	 * 再生ボタンは消しておく。。
	 */
	public void stopEnd()
	{
		LogUtils.debug("### stopEnd ");
	
		// Called when the end page fails to load. It rewinds to 0 with both buttons hidden,
		// leaving the back, download and sound controls.
		super.pause();
		setStopButtonInvisible();
		setPlayButtonInvisible();
		setUILayoutVisible();
		super.seekTo(0);
	}


	/**
	 * 終了後の画面からリピートを実行
	 */
	public void repeat()
	{
		if (webView != null)
		{
			setWebViewInvisible();
		}
		// Clearing the flag makes play() post status 1 again for the replay.
		hasSentAN4Status1 = false;
		super.seekTo(0);
		play();

	}

	/**
	 * WebView の show
	 */
	public void showWebView()
	{
		// Only logs; the web view client calls it when an end page finishes loading without a
		// prior error.
		LogUtils.debug("### showWebView ");
	}

	/**
	 * 広告のダウンロードボタン処理
	 */
	private void downloadNow( boolean  complete)
	{
		// AN-4 status = 4 (終了画面から) / 3 (再生中のボタンから)
		final List<BasicNameValuePair> _parameters = new ArrayList<BasicNameValuePair>();
		// Copied so that status 3 or 4 is not added to the shared list.
		_parameters.addAll(parameters);
		_parameters.add(new BasicNameValuePair("status", complete ? "4" : "3"));
		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
		client.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), _parameters, AN4JsonHandler);

		// 起動
		ValdelixAdViewOwn.OwnParseList app = ValdelixAdViewOwn.getOwnParseList(appli_id_to);
		// The app is launched only when the parse list gives both a package and a launch class and
		// that package is installed; otherwise the conversion is recorded and the store opens.
		if (app != null && !TextUtils.isEmpty(app.getDefaultPackage()) && !TextUtils.isEmpty(app.getLaunchClass())
			&& Utils.isInstalledAppli(app.getDefaultPackage()))
		{
			openApp(app.getDefaultPackage(), app.getLaunchClass());
		}
		else
		{
			// コンバージョンを取っておく
			new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).writeAdId(ad_id_from, country_code, category_id, ad_type);
			// ストアへのリンク
			goToStore();
		}
	}

	private void openApp(String defaultPackage, String launchClass)
	{
		try
		{
			LogUtils.debug("### video view: インストール済なので起動します : " + launchClass);
			// An explicit MAIN intent to the listed launch class; FLAG_ACTIVITY_NEW_TASK starts it
			// in its own task.
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(defaultPackage, launchClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// close() runs only after startActivity returns. If the start throws, the exception is
			// logged and the ad stays open.
			_activity.startActivity(intent);
			// 広告表示をやめる。
			close();

		}
		catch (ActivityNotFoundException e)
		{
			LogUtils.printStackTrace(e);
		}
		catch (Exception e)
		{
			LogUtils.printStackTrace(e);
		}
	}

	private void goToStore()
	{
		try
		{
			LogUtils.debug("### video view: ストアに移動します: " + store_url);
			// ストア表示の準備。
			setWebViewInvisible();
			// The store URL is loaded in the hidden web view just before close() removes the
			// overlay.
			webView.loadUrl(store_url);

			// 広告表示をやめる。
			close();

		}
		catch (Exception e)
		{
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 *　エラーメッセージ処理
	 */
	private void showErrorMessage()
	{
		// Hiding the overlay leaves the error text as the only visible control over the video.
		setUILayoutInvisible();
		setErrorMessageVisible();

	}

	/**
	 * Android の Back キー押下処理
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Only the Back key is consumed and closes the ad; other keys return false so they
		// continue to other handlers.
		boolean res = false;

		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Back キー押下時のみを検出
			LogUtils.debug("### VideoView: closed by back-key");
			close();
			res = true;
		}

		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// The overlay toggles only during playback; while paused it stays visible. Returning true
		// for every event keeps the gesture's later events, ACTION_UP included, coming to this
		// view.
		if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			if (UILayout != null)
			{
				if (isPlaying())
				{
					if (UILayout.getVisibility() == View.VISIBLE)
					{
						setUILayoutInvisible();
					}
					else
					{
						setUILayoutVisible();
					}
					// Resetting the time restarts the scheduler's three-second countdown.
					lastTouch = System.currentTimeMillis();
				}
			}
		}
		return true;
	}

	/**
	 * レイアウト変更時の処理
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Only logs when the layout has changed.
		if (changed)
		{
			LogUtils.debug("### VideoView: onLayout changed");
		}
	}

	/**
	 * 動画広告クローズ
	 */
	public void close()
	{
		LogUtils.debug("### close:"+isClosing);

		// The first caller wins; later calls from buttons, the Back key or web links only log.
		if( ! isClosing)
		{
			// 二重実行防止
			isClosing = true;

			// コンテナのメソッド呼び出し
			callBackOnSoundUseFinished();
			// コンテナのメソッド呼び出し
			callBackOnClosed();

			// Listeners receive OnSoundUseFinished and then OnClosed before the player and the
			// views are torn down.
			destroy();
		}
	}

	/**
	 * 破棄
	 */
	public void destroy()
	{
		LogUtils.debug("### destroy:"+isDestroying);

		if( ! isDestroying)
		{
			// 二重実行防止
			isDestroying = true;

			// Stops the player before the scheduler, the receiver and the views are released.
			stopPlayback();

			// 画面監視終了
			if (scheduler != null)
			{
				scheduler.shutdown();
			}

			if (_activity != null && audioBecomingNoisy != null)
			{
				_activity.unregisterReceiver(audioBecomingNoisy);
				LogUtils.debug("### unregisterReceiver");
			}

			final ValdelixAdViewVideo video = this;
			// Removes the black parent, which is this view's parent, from the content root on the
			// UI thread, taking the poster, overlay, error text and web view with it.
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// この View の親 (地面のViewGroup) を取得して
					ViewGroup p = (ViewGroup) video.getParent();
					if (p != null)
					{
						ViewGroup pp = (ViewGroup) p.getParent();
						if (pp != null)
						{
							// 地面から removeView
							pp.removeView(p);
						}
					}
				}
			});
			if (parameters != null)
			{
				// If a player callback still arrives afterwards, it finds the list empty and calls
				// close(), which the guard has already made do nothing.
				parameters.clear();
			}
		}
	}

	/**
	 * クエリからのパラメタ取得
	 */
	private void parseQuery()
	{
		if (_query != null)
		{
			// The query is split on & only. Each piece is matched against each key by substring
			// search, and the value is everything after key=.
			String[] params = _query.split("&");
			if (params != null)
			{
				// These values go only into the analytics parameter list, not into fields.
				String impression_id = null;
				String ad_model = null;
				String ad_location = null;
				String creative_id = null;
				String display_number = null;
				String incentive_type = null;
				String install_flg = null;

				for (String param : params)
				{
					LogUtils.debug("### webview client: param : " + param);
					if (param.indexOf("movie_url") >= 0)
					{
						int startIndex = param.indexOf("movie_url") + "movie_url=".length();
						movie_url = param.substring(startIndex);
						try
						{
							// Only movie_url is URL-decoded; for example, a%2Fb.mp4 becomes
							// a/b.mp4. The other values are kept as received.
							movie_url = URLDecoder.decode(movie_url, "utf-8");
							LogUtils.debug("movie_url = " + movie_url);
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}
					if (param.indexOf("poster_url_rect") >= 0)
					{
						int startIndex = param.indexOf("poster_url_rect")
								+ "poster_url_rect=".length();
						poster_url_rect = param.substring(startIndex);
					}
					if (param.indexOf("store_url") >= 0)
					{
						int startIndex = param.indexOf("store_url") + "store_url=".length();
						store_url = param.substring(startIndex);
					}
					if (param.indexOf("impression_id") >= 0)
					{
						int startIndex = param.indexOf("impression_id")
								+ "impression_id=".length();
						impression_id = param.substring(startIndex);
					}
					if (param.indexOf("ad_model") >= 0)
					{
						int startIndex = param.indexOf("ad_model") + "ad_model=".length();
						ad_model = param.substring(startIndex);
					}
					if (param.indexOf("ad_type") >= 0)
					{
						int startIndex = param.indexOf("ad_type") + "ad_type=".length();
						ad_type = param.substring(startIndex);
					}
					if (param.indexOf("ad_location") >= 0)
					{
						int startIndex = param.indexOf("ad_location")
								+ "ad_location=".length();
						ad_location = param.substring(startIndex);
					}
					if (param.indexOf("appli_id_to") >= 0)
					{
						int startIndex = param.indexOf("appli_id_to")
								+ "appli_id_to=".length();
						appli_id_to = param.substring(startIndex);
					}
					if (param.indexOf("creative_id") >= 0)
					{
						int startIndex = param.indexOf("creative_id")
								+ "creative_id=".length();
						creative_id = param.substring(startIndex);
					}
					if (param.indexOf("display_number") >= 0)
					{
						int startIndex = param.indexOf("display_number")
								+ "display_number=".length();
						display_number = param.substring(startIndex);
					}
					if (param.indexOf("incentive_type") >= 0)
					{
						int startIndex = param.indexOf("incentive_type")
								+ "incentive_type=".length();
						incentive_type = param.substring(startIndex);
					}
					if (param.indexOf("install_flg") >= 0)
					{
						int startIndex = param.indexOf("install_flg")
								+ "install_flg=".length();
						install_flg = param.substring(startIndex);
					}
					if (param.indexOf("ad_id_to") >= 0)
					{
						int startIndex = param.indexOf("ad_id_to") + "ad_id_to=".length();
						ad_id_to = param.substring(startIndex);
					}
					if (param.indexOf("ad_id_from") >= 0)
					{
						int startIndex = param.indexOf("ad_id_from") + "ad_id_from=".length();
						ad_id_from = param.substring(startIndex);
					}
					if (param.indexOf("movie_voice_flg") >= 0)
					{
						int startIndex = param.indexOf("movie_voice_flg")
								+ "movie_voice_flg=".length();
						movie_voice_flg = param.substring(startIndex);
					}
					if (param.indexOf("country_code") >= 0)
					{
						int startIndex = param.indexOf("country_code")
								+ "country_code=".length();
						country_code = param.substring(startIndex);
					}
					if (param.indexOf("category_id") >= 0)
					{
						int startIndex = param.indexOf("category_id")
								+ "category_id=".length();
						category_id = param.substring(startIndex);
					}
				}
				if (!TextUtils.isEmpty(store_url))
				{
					// is_sdk=1 is joined with & when the URL already has a query and with ? when
					// it has none; for example, s?x=1 becomes s?x=1&is_sdk=1, and s becomes
					// s?is_sdk=1.
					store_url = store_url + (store_url.indexOf("?") > 0 ? "&" : "?") + "is_sdk=1";

					if (!TextUtils.isEmpty(ad_id_to))
					{
						store_url += "&ad_id_to=" + ad_id_to;
					}
					if (!TextUtils.isEmpty(ad_type))
					{
						store_url += "&ad_type=" + ad_type;
					}
					if (!TextUtils.isEmpty(ad_model))
					{
						store_url += "&ad_model=" + ad_model;
					}
				}

				LogUtils.debug("### webview client: ext-app/movie URL : " + movie_url);

				// Ten pairs in a fixed order. Keys missing from the query stay as null values,
				// which the end-page builder rejects among its six required keys.
				parameters.add(new BasicNameValuePair("system", "ad"));
				parameters.add(new BasicNameValuePair("impression_id", impression_id));
				parameters.add(new BasicNameValuePair("ad_model", ad_model));
				parameters.add(new BasicNameValuePair("ad_type", ad_type));
				parameters.add(new BasicNameValuePair("ad_location", ad_location));
				parameters.add(new BasicNameValuePair("appli_id_to", appli_id_to));
				parameters.add(new BasicNameValuePair("creative_id", creative_id));
				parameters.add(new BasicNameValuePair("display_number", display_number));
				parameters.add(new BasicNameValuePair("incentive_type", incentive_type));
				parameters.add(new BasicNameValuePair("install_flg", install_flg));
			}
		}
	}

	/**
	 * WebViewクライアント
	 */
	private static class WebViewClientForAdViewVideo extends ValdelixWebViewClient
	{
		/**
		 * A weak reference, so this client does not keep the video view reachable once the overlay
		 * is removed.
		 */
		private WeakReference<ValdelixAdViewVideo> video = null;
		/**
		 * Set by onReceivedError and never cleared, so every later page finish closes the web view
		 * instead of showing it.
		 */
		private boolean mIsFailure = false;

		public WebViewClientForAdViewVideo(Activity activity, ValdelixListenerContainer container, ValdelixAdViewVideo _video)
		{
			super(activity, container);

			video = new WeakReference<ValdelixAdViewVideo>(_video);
		}

		/**
		 * End-page links are routed by path: movie or repeat replays, store runs the download flow
		 * with status 4, and close closes the ad.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url)
		{
			boolean res = false;

			URI uri = null;

			try
			{
				// An unparsable URL returns false, leaving the navigation to the web view.
				uri = new URI(url);
			}
			catch (URISyntaxException e)
			{
				LogUtils.printStackTrace(e);
				return res;
			}

			// The leading slash is stripped, so a link whose path is /repeat matches "repeat".
			String path = uri.getPath();
			if (path != null && path.startsWith("/"))
			{
				path = path.substring(1, path.length());
			}

			if ("movie".equals(path) || "repeat".equals(path))
			{
				video.get().repeat();
				res = true;
			}
			else if ("store".equals(path))
			{
				video.get().downloadNow(true);
				res = true;
			}
			else if("close".equals(path))
			{
				video.get().close();
				res = true;
			}
			else
			{
				// Any other path is left to the base client's handling.
				res = super.shouldOverrideUrlLoading(view, url);
			}

			return res;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// A load error rewinds the video and marks the client failed, so the next
			// onPageFinished closes the web view.
			video.get().stopEnd();
			mIsFailure = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(final WebView view, String url)
		{
			if (mIsFailure)
			{
				LogUtils.debug("### onPageFinished: View を閉じます");
				// Closes the web view without sending listener callbacks; closing the ad itself
				// stays with close().
				if( view instanceof ValdelixAdViewCore )
				{
					((ValdelixAdViewCore) view).closeWithoutCallback();
				}
			}
			else
			{
				LogUtils.debug("### WebViewClientForAdViewVideo: call onPageFinished()");
				// A successful load only logs through showWebView() before the base client's own
				// handling runs.
				video.get().showWebView();
				super.onPageFinished(view, url);
			}
		}

		/**
		 * OnFailedOpen コールバック
		 */
		@Override
		protected void callBackOnFailedOpen(Throwable e)
		{
			// Replaces the base failed-open callback, rewinding the video through stopEnd()
			// instead.
			LogUtils.debug("### WebViewClientForAdViewVideo: call OnFailedOpen()");
			video.get().stopEnd();
		}
	}

}
