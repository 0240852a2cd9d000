// Stand-in for Unity's UnityPlayerActivity: the engine is not rebuilt here. A plain Activity, so
// that the game's activity that extends it runs under the Android host.
package com.unity3d.player;

import android.app.Activity;

/**
 * This creates no UnityPlayer, unlike Unity's.
 */
public class UnityPlayerActivity extends Activity {
}
