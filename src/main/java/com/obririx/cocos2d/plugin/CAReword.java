/*
 * Opens an ad-reward screen as a separate Activity once an ad-ID SDK has started. open creates an
 * instance that registers itself as the SDK listener and starts the SDK. onSDKReady then puts
 * fixed media constants, the caller's user and source IDs, and display options into an Intent for
 * CARMIntent, and starts it.
 */
package com.obririx.cocos2d.plugin;

import android.content.Context;
import android.content.Intent;

import jp.co.CAReward_Ack.CARAdIdManager;
import jp.co.CAReward_Media.CARMIntent;
import jp.co.cyberagent.adteck.SDK;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CAReword implements SDK.Listener {

    private static final String url = "http://car.mobadme.jp/spg/spnew/YOUR_MEDIA_OWNER_ID/YOUR_MEDIA_ID/index.php";
    private static final String m_id = "YOUR_MEDIA_ID";
    private static final String m_owner_id = "YOUR_MEDIA_OWNER_ID";
    private static final String api_key = "YOUR_API_KEY";
    private static final String app_key = "YOUR_APP_KEY";

    private final String user_id;
    private final String from_id;

    CARAdIdManager _carAdIdManager = null;

    /**
     * The new instance is not stored here; the only reference passed on is the listener given to
     * CARAdIdManager.getInstance in the constructor.
     */
    public static void open(String user_id, String from_id) {
        new CAReword(user_id, from_id);
    }

    private CAReword(String user_id, String from_id) {
        this.user_id = user_id;
        this.from_id = from_id;
        _carAdIdManager = CARAdIdManager.getInstance(Cocos2dxActivity.getContext(), this);
        //**SDK初期処理開始・ここから**//
        _carAdIdManager.start();
    }

    @Override
    public void onSDKReady() {
        Context context = Cocos2dxActivity.getContext();
        //**CARMediaアクティビティ起動処理・ここから**//
        Intent intent = new Intent(context, CARMIntent.class);
        intent.putExtra("m_id", m_id);
        intent.putExtra("m_owner_id", m_owner_id);
        intent.putExtra("url", url);
        intent.putExtra("api_key", api_key);
        intent.putExtra("app_key", app_key);
        intent.putExtra("user_id", user_id);
        intent.putExtra("from_id", from_id);
        intent.putExtra("loading_msg", "Now Loading...");

        //**CARMediaと連携するために以下2つのキーを使用した場合のみ追加してください。**//
        intent.putExtra("button_string", "戻る");
        intent.putExtra("bk_color", 0xff0a111c);//アルファ値を含めた 16進数表記のARGBカラーを指定してください。

        //**CARMediaのパラメータとして、SDKの初期化を経て取得した各デバイス固有のIDをパラメータとしてintentに追加する方法の一例**//
        if (_carAdIdManager.getStatus() == 1) {
            intent.putExtra("dpid", _carAdIdManager.getAdId());//dpidの文字列を指定してください。
            intent.putExtra("deviceout", _carAdIdManager.getLimitAdTrackingEnabled());//”許可なし”の場合trueを許可する場合falseを指定してください。
        }
        context.startActivity(intent);
    }
}
