// Stand-in for the CAReward ad SDK: jp.co.CAReward_Media.CARMIntent, the offer-wall activity.
// A plain activity that fetches and shows nothing.
package jp.co.CAReward_Media;

import android.app.Activity;

public class CARMIntent extends Activity {
}
