package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer: the message that Unity would hand to a script of the scene is logged
 * under the tag "Unity" instead, as "gameObject.method: message".
 */
public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
