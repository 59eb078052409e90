// Stand-in for the Unity engine's UnityPlayer: in a game the Unity player brings the real class.
// It only logs each message under the tag "Unity" as gameObject.method(message).
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
