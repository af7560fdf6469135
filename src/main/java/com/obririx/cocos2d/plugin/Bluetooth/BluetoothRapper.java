package com.obririx.cocos2d.plugin.Bluetooth;

import android.content.Intent;

/**
 * The game starts no Bluetooth request, so there is no result for it to handle.
 */
public class BluetoothRapper {
	/**
	 * Every request code, result code and intent passed here is ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
