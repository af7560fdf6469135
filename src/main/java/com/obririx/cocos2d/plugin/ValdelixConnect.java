/*
 * Wraps an ad and analysis SDK in static methods and keeps each query result in a static field
 * that callers read through public getters. On success, initialize sets the user ID and fires
 * three status queries, whose handlers fill the reward, all-install and recommend flags. setUserID
 * raises two wait flags, and those handlers clear them, so a caller can poll isWaitReward and
 * isWaitRecommend until the answers arrive. Each open method shows its screen only when the
 * matching status flag is set.
 */
package com.obririx.cocos2d.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Window;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetwork;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Static bridge to the Valdelix SDK. Every call casts context_ to Activity, so setContext must
 * receive an Activity before any other method runs.
 */
public class ValdelixConnect {
	/**
	 * Set only by the initialize handler: true on success, false on failure. setUserID does
	 * nothing while it is false.
	 */
	static private boolean is_initialize_       = false;
	static private boolean is_open_reward_view_       = false;
	static private int     is_rewardAllInstall_       = 0;
	/**
	 * Raised by setUserID and cleared by the reward status handler, so isWaitReward reads true
	 * between a user ID change and the answer.
	 */
	static private boolean is_wait_reward_    = false;
	static private boolean is_open_recommend_view_       = false;
	static         boolean is_wait_recommend_   = false;

	static private String appliid_;
	static private ValdelixConsts.Environment env_;
	static private String user_id_;
	/**
	 * Unread count for the list ad; it is reset to 0 on failure or on a result that is neither
	 * Integer nor String.
	 */
	static        int unreadcount_              = 0;
	static        Context context_;
	static        private String adlPermanet    = "ADL_PERMANENT";

	private static native void onRecommendClose();

	static public int unReadCount() {
		return unreadcount_;
	}

	static public boolean isWaitReward() {
		return is_wait_reward_;
	}
	static public boolean isWaitRecommend() {
		return is_wait_recommend_;
	}
	static public boolean isInitialize() {
		return is_initialize_;
	}

	static public void setContext(Context context) {
		context_ = context;
	}

	/**
	 * Both is_mg and is_sandbox select SANDBOX; RELEASE is used only when both are false.
	 * ValdelixNetwork.initialize is called only while is_initialize_ is false.
	 */
	static public void initialize(boolean is_mg, boolean is_sandbox, final String user_id) {
		LogHelper.log("ValdelixConnect.java initialize()");

		appliid_ = "YOUR_APPLI_ID";

		if(is_mg) {
			env_ = ValdelixConsts.Environment.SANDBOX;
		}
		else if(is_sandbox) {
			env_ = ValdelixConsts.Environment.SANDBOX;
		}
		else {
			env_ = ValdelixConsts.Environment.RELEASE;
		}

		if (!is_initialize_) {
			ValdelixNetwork.initialize((Activity) context_, appliid_, env_, new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					// The flag is set before setUserID because setUserID ignores calls until it is
					// true. A null or empty user_id skips the call, so the wait flags are left as
					// they were.
					is_initialize_ = true;
					if (user_id != null && !user_id.equals("")) {
						setUserID(user_id);
					}
					// The status queries start after the user ID is set, so their handlers clear
					// the wait flags that setUserID has just raised.
					is_openRewardAppliView();
					is_rewardAllInstall();
					is_openRecommendAppliView();
				}

				@Override
				public void onFailure(Throwable e) {
					is_initialize_ = false;
				}
			});
		}
	}

	/**
	 * Before initialisation succeeds, the whole call is dropped, including the ID and the wait
	 * flags.
	 */
	static public void setUserID(String user_id) {
		if(is_initialize_) {
			user_id_ = user_id;
			is_wait_reward_=true;
			is_wait_recommend_=true;
			ValdelixNetwork.setUserId(user_id_);
		}
	}

	/**
	 * Returns the field as it stands when getAdStatus returns, and the handler may replace it
	 * later. Only an Integer result of 1 enables the reward screen; any other result or a failure
	 * disables it, and every outcome clears is_wait_reward_.
	 */
	static public boolean is_openRewardAppliView() {
		RewardNetwork.getAdStatus(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				is_open_reward_view_ = false;
				if (result instanceof Integer) {
					Integer adStatus = (Integer) result;
					switch (adStatus) {
						case 1:
							is_open_reward_view_ = true;
							break;

						default:
							break;
					}
				}
				is_wait_reward_=false;
			}

			public void onFailure(Throwable e) {
				is_wait_reward_=false;
				is_open_reward_view_ = false;
			}
		});
		return is_open_reward_view_;
	}

	/**
	 * Returns the field as it stands when the query call returns. The handler later stores
	 * getAllInstallFlg of the returned status, and a failure stores 0.
	 */
	static public int is_rewardAllInstall() {
		RewardNetwork.getRewordDisplayStatus(new ValdelixNetworkHandler() {
			public void onSuccess(Object result) {
				RewardNetwork.RewordDisplayStatus status = (RewardNetwork.RewordDisplayStatus) result;
				is_rewardAllInstall_ = status.getAllInstallFlg();
			}

			@Override
			public void onFailure(Throwable e) {
				is_rewardAllInstall_ = 0;
			}
		});
		return is_rewardAllInstall_;
	}

	/**
	 * Does nothing unless the last reward status was 1; every listener callback is empty.
	 */
	static public void openRewardAppliView(String location) {
		if(is_open_reward_view_) {
			RewardNetwork.openAdScreen((Activity) context_, "", location,
					new ValdelixWebViewListener2() {
						@Override
						public void onOpened(ValdelixListenerContainer arg0) {
						}

						@Override
						public void onLoaded(ValdelixListenerContainer arg0) {
						}

						@Override
						public void onFailedOpen(ValdelixListenerContainer arg0, int arg1, String arg2, Throwable arg3) {
						}

						@Override
						public void onClosedWithError(ValdelixListenerContainer arg0, int arg1, String arg2) {
						}

						@Override
						public void onClosed(ValdelixListenerContainer arg0) {
						}

						@Override
						public void onFailed(ValdelixListenerContainer arg0, int arg1, String arg2, Throwable arg3) {
						}
					});
		}
	}

	/**
	 * Returns the stale flag, as above. With status 1 is_wait_recommend_ is cleared through
	 * checkUnreadCount; any other status clears it at once.
	 */
	static public boolean is_openRecommendAppliView() {
		RecommendNetwork.getAppListStatus(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				is_open_recommend_view_ = false;
				if (result instanceof Integer) {
					Integer adStatus = (Integer) result;
					switch (adStatus) {
						case 1:
							is_open_recommend_view_ = true;
							checkUnreadCount();
							break;

						default:
							break;
					}
				}
				if (!is_open_recommend_view_) is_wait_recommend_=false;
			}
			@Override
            public void onFailure(Throwable e) {
				is_open_recommend_view_ = false;
				is_wait_recommend_=false;
            }
		});
		return is_open_recommend_view_;
	}

	/**
	 * Opens the list-style recommend screen only when the last list status was 1. Its loaded
	 * callback refreshes unreadcount_, and its closed callback is passed on to the native
	 * onRecommendClose.
	 */
	public static void openRecommendAppliView( String location ) {
		if(is_open_recommend_view_) {
			RecommendNetwork.openAdScreen(
					(Activity) context_,
					"",
					ValdelixConsts.AdModel.LIST,
					location,
					new ValdelixWebViewListener2() {
						@Override
						public void onOpened(ValdelixListenerContainer arg0) {
						}

						@Override
						public void onLoaded(ValdelixListenerContainer arg0) {
							checkUnreadCount();
						}

						@Override
						public void onFailedOpen(
								ValdelixListenerContainer arg0, int arg1,
								String arg2, Throwable arg3) {
						}

						@Override
						public void onClosedWithError(
								ValdelixListenerContainer arg0, int arg1,
								String arg2) {
						}

						@Override
						public void onClosed(ValdelixListenerContainer arg0) {
							onRecommendClose();
						}

						@Override
						public void onFailed(ValdelixListenerContainer arg0,
											 int arg1, String arg2, Throwable arg3) {
						}
					});
		}
	}

	/**
	 * Closes without checking is_open_recommend_view_, unlike the open methods.
	 */
	public static void closeInterstitial() {
		RecommendNetwork.closeInterstitial((Activity) context_);
	}

	/**
	 * Shows a square interstitial centred in the visible window frame, with a side of 70% of the
	 * frame's shorter side, and only when the list status was 1.
	 */
	public static void openInterstitial( String location ) {
		if(is_open_recommend_view_) {
			float pos_x;
			float pos_y;
			Rect rectgle = new Rect();
			Window window = ((Activity) context_).getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

			float width;
			// Example: a 1080x1920 frame gives width 1080 * 0.7 = 756, so pos_x = 540 - 378 = 162
			// and pos_y = 960 - 378 = 582.
			if( rectgle.width() > rectgle.height() ) {
				width = (float) ( rectgle.height() * 0.7);
			}
			else {
				width = (float) ( rectgle.width()  * 0.7);
			}

			pos_x = ( ( rectgle.width()  / 2 ) - ( width / 2.0f ) );
			pos_y = ( ( rectgle.height() / 2 ) - ( width / 2.0f ) );

			Point pos = new Point( (int)pos_x, (int)pos_y );

			RecommendNetwork.openInterstitial((Activity) context_,
					location,
					pos, (int) width,
					ValdelixConsts.AdVerticalAlign.TOP,
					new ValdelixWebViewListener2() {
						@Override
						public void onOpened(ValdelixListenerContainer arg0) {
						}

						@Override
						public void onLoaded(ValdelixListenerContainer arg0) {
						}

						@Override
						public void onFailedOpen(ValdelixListenerContainer arg0, int arg1, String arg2, Throwable arg3) {
						}
						@Override
						public void onClosedWithError(ValdelixListenerContainer arg0, int arg1, String arg2) {
						}

						@Override
						public void onClosed(ValdelixListenerContainer arg0) {
						}

						@Override
						public void onFailed(ValdelixListenerContainer arg0, int arg1, String arg2, Throwable arg3) {
						}
					}
			);
		}
	}

	static public void closeAdArea() {
		RecommendNetwork.closeAdArea((Activity) context_, null);
	}

	public static void openAdArea( String location, int hight, int bottomMargine ) {
		Rect rectgle = new Rect();
		Window window = ((Activity) context_).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		// The top margin leaves hight pixels above bottomMargine. Example: a frame from 0 to 1920
		// with hight 150 and bottomMargine 50 gives 1920 - 0 - 50 - 150 = 1720, so the margins are
		// (0, 1720, 0, 50).
		Rect margine = new Rect( 0, rectgle.bottom - rectgle.top - bottomMargine - hight , 0, bottomMargine );

		if (is_open_recommend_view_) {
			RecommendNetwork.openAdArea((Activity) context_, null, "",
				margine,
				ValdelixConsts.AdModel.AREA_RECTANGLE,
				location,
				ValdelixConsts.AdVerticalAlign.BOTTOM,
				new ValdelixWebViewListener2() {
					@Override
					public void onOpened(ValdelixListenerContainer arg0) {
					}

					@Override
					public void onLoaded(ValdelixListenerContainer arg0) {
					}

					@Override
					public void onFailedOpen(ValdelixListenerContainer arg0,
											 int arg1, String arg2, Throwable arg3) {
					}

					@Override
					public void onClosedWithError(
							ValdelixListenerContainer arg0, int arg1, String arg2) {
					}

					@Override
					public void onClosed(ValdelixListenerContainer arg0) {
					}

					@Override
					public void onFailed(ValdelixListenerContainer arg0,
										 int arg1, String arg2, Throwable arg3) {
					}
				});
		}
	}

	/**
	 * Both outcomes are ignored, so the caller gets no success or failure signal.
	 */
	static public void postAnalysisData(String id) {
		AnalysisNetwork.postReachPointData(id, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {}
			@Override
			public void onFailure(Throwable e) {}
		} );
	}

	/**
	 * Fetches the list ad's unread count for the adlPermanet location and clears
	 * is_wait_recommend_ once the count is stored.
	 */
	static private void checkUnreadCount() {
		RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.LIST,
				adlPermanet, new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object result) {
						// Reset first, so a result of any other type leaves 0.
						unreadcount_ = 0;
						if (result instanceof Integer) {
							unreadcount_ = (Integer) result;
						} else if (result instanceof String) {
							// 未読件数を取得する
							((Activity) context_).runOnUiThread(new Runnable() {
								public void run() {
									// A string count is parsed on the UI thread, and zero or
									// negative values are stored as 0. Example: "3" stores 3, "-1"
									// stores 0.
									Integer unreadCount = Integer.valueOf((String) result);
									if (unreadCount > 0) {
										unreadcount_ = unreadCount;
									} else {
										unreadcount_ = 0;
									}
									is_wait_recommend_=false;
								}
							});
							// Returning here leaves the wait flag raised until the posted task
							// runs.
							return;
						}
						is_wait_recommend_=false;
					}

					@Override
					public void onFailure(Throwable e) {
						unreadcount_ = 0;
						is_wait_recommend_=false;
					}
				});
	}

	static public void showOwnAd(String adLocation, String appli_id_to, String creativeId) {
		RecommendNetwork.showOwnAd(adLocation, appli_id_to, creativeId);
	}

	/**
	 * Unlike the other open calls, this uses Cocos2dxActivity.getContext() instead of context_ and
	 * checks no status flag.
	 */
	static public void touchOwnAd(String adLocation, String appli_id_to, String creativeId) {
		RecommendNetwork.touchOwnAd(
				(Activity)Cocos2dxActivity.getContext(),
				adLocation, appli_id_to, creativeId, new ValdelixWebViewListener2(){

			@Override
			public void onOpened(ValdelixListenerContainer cont) {
			}

			@Override
			public void onLoaded(ValdelixListenerContainer cont) {
			}

			@Override
			public void onFailedOpen(ValdelixListenerContainer cont,
									 int errorCode, String errorMessage, Throwable throwable) {
			}

			@Override
			public void onFailed(ValdelixListenerContainer cont,
								 int errorCode, String errorMessage, Throwable throwable) {
			}

			@Override
			public void onClosedWithError(ValdelixListenerContainer cont,
										  int errorCode, String errorMessage) {
			}

			@Override
			public void onClosed(ValdelixListenerContainer cont) {
			}});
	}
}
