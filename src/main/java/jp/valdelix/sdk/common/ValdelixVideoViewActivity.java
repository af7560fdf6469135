/*
 * Hosts a video ad view in its own activity. onCreate sets RESULT_OK with an "ignoreClose" extra
 * up front, reads the request code, query, sdk type and autoPlay flag from the launching intent,
 * and finishes at once when there is no query. Otherwise it wraps an anonymous listener in a
 * container and hands it to ValdelixAdViewVideo. The listener forwards events to the listener
 * ValdelixCore holds for that request code, and close and failure events also finish the activity.
 * Pausing closes the video, and finishing suppresses the transition animation.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixVideoViewActivity extends Activity
{
	/**
	 * Stays null when onCreate finishes early without a query, which is why onPause checks it.
	 */
	private ValdelixAdViewVideo video = null;
	private Intent resultIntent = null;
	
	@Override
	protected void onPause()
	{
		LogUtils.debug( "### VideoView activity: onPause" );
		// The video is closed whenever the activity leaves the foreground, not only on explicit
		// close.
		if( video != null )
		{
			video.close();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		LogUtils.debug( "### VideoView activity: onResume" );
		super.onResume();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean( "ignoreClose", true );
		resultIntent.putExtras( bundle );
		// Setting the result before anything else means every way of finishing returns RESULT_OK
		// with ignoreClose=true to the caller.
		this.setResult( RESULT_OK, resultIntent );
		
		Intent intent = getIntent();
		// A missing request code defaults to 0. The value is used both for every listener lookup
		// and as the container's string id.
		final int requestCode = intent.getIntExtra( "requestCode", 0 );
		String query = intent.getStringExtra( "videoQuery" );
		String sdktype = intent.getStringExtra( "sdktype" );
		final boolean autoPlay = intent.getBooleanExtra( "autoPlay", false );
		
		// finish() does not return early from onCreate; the else branch is what keeps the video
		// from being built.
		if( query == null )
		{
			finish();
		}
		else
		{
			ValdelixWebViewListener4 wl = new ValdelixWebViewListener4()
			{
				@Override
				public void onClosed( ValdelixListenerContainer container )
				{
					LogUtils.debug( "### VideoView activity: closed" );
					// Open, load, close and failure events are forwarded only when autoPlay is
					// set, while sound and movie-finished events are always forwarded. The
					// listener is looked up on each event, so whatever is registered at that
					// moment receives it.
					if( autoPlay )
					{
						ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
						// Only a listener that also implements ValdelixWebViewListener3 receives
						// these callbacks.
						if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3 )
						{
							(( ValdelixWebViewListener3 ) webViewListener2).onClosed( container );
						}
					}
					// The activity finishes whether or not the event was forwarded.
					finish();
				}
				
				@Override
				public void onClosedWithError( ValdelixListenerContainer container, int errorCode, String description )
				{
					LogUtils.debug( "### VideoView activity: closed by error" );
					if( autoPlay )
					{
						ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
						if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3 )
						{
							(( ValdelixWebViewListener3 ) webViewListener2).onClosedWithError( container, errorCode, description );
						}
					}
					finish();
				}
				
				@Override
				public void onFailedOpen( ValdelixListenerContainer container, int errorCode, String description, Throwable e )
				{
					LogUtils.debug( "### VideoView activity: open failed" );
					if( autoPlay )
					{
						ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
						if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3 )
						{
							(( ValdelixWebViewListener3 ) webViewListener2).onFailedOpen( container, errorCode, description, e );
						}
					}
					finish();
				}
				
				@Override
				public void onFailed( ValdelixListenerContainer container, int errorCode, String description, Throwable e )
				{
					if( autoPlay )
					{
						ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
						if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3 )
						{
							(( ValdelixWebViewListener3 ) webViewListener2).onFailed( container, errorCode, description, e );
						}
					}
					finish();
				}
				
				@Override
				public void onOpened( ValdelixListenerContainer container )
				{
					// Opening and loading only forward the event; they leave the activity running.
					if( autoPlay )
					{
						ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
						if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3 )
						{
							(( ValdelixWebViewListener3 ) webViewListener2).onOpened( container );
						}
					}
				}
				
				@Override
				public void onLoaded( ValdelixListenerContainer container )
				{
					if( autoPlay )
					{
						ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
						if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3 )
						{
							(( ValdelixWebViewListener3 ) webViewListener2).onLoaded( container );
						}
					}
				}
				
				@Override
				public void onSoundUseStarted( ValdelixListenerContainer container )
				{
					// Forwarded regardless of autoPlay, unlike the open and close events.
					ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
					if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3 )
					{
						(( ValdelixWebViewListener3 ) webViewListener2).onSoundUseStarted( container );
					}
				}
				
				@Override
				public void onSoundUseFinished( ValdelixListenerContainer container )
				{
					ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
					if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3 )
					{
						(( ValdelixWebViewListener3 ) webViewListener2).onSoundUseFinished( container );
					}
				}
				
				@Override
				public void onMovieFinished( ValdelixListenerContainer container )
				{
					ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2( requestCode );
					// onMovieFinished exists only on ValdelixWebViewListener4, hence the narrower
					// type check here.
					if( webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener4 )
					{
						(( ValdelixWebViewListener4 ) webViewListener2).onMovieFinished( container );
					}
				}
			};
			
			// The request code becomes the container's string id.
			ValdelixListenerContainer container = new ValdelixListenerContainer( String.valueOf( requestCode ), null, null, wl );
			video = new ValdelixAdViewVideo( this, container, Utils.getSdkType( sdktype ), query, autoPlay );
			// A transparent background lets whatever is behind the activity show around
			// the video.
			this.getWindow().getDecorView().setBackgroundColor( Color.TRANSPARENT );
		}
		
	}
	
	
	@Override
	public void onStart()
	{
		LogUtils.debug( "■■■■■■■■■■■■ onStart" );
		super.onStart();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Passing zero for both animations removes the exit transition.
		this.overridePendingTransition( 0, 0 );
	}

	@Override
	protected void onDestroy()
	{
		LogUtils.debug( "### VideoView activity: onDestroy" );
		// Drops the references to the video and the result intent as the activity is torn down.
		video = null;
		resultIntent = null;
		super.onDestroy();
	}
	
	
	
}
