// Stand-in for the Unity engine, which hosts the plug-in: the real class comes with the game.
// UnitySendMessage only logs what the game object receives, under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
