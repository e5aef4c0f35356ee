// Stand-in for Unity's player classes: the activity that runs the Unity player. Here it is a plain
// Activity, so the project's activities can be launched without the Unity engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
