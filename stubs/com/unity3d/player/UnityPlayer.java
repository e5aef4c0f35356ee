// Stand-in for Unity's player classes: instead of delivering a message to a scene object, it
// writes one log line under the tag "Unity" naming the object, the method and the text.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
