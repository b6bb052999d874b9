// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine supplies at run time:
// it keeps the current activity and writes each message for the engine to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity's delivers this to the named game object; this only logs.
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
