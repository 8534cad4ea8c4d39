// Stand-in for Unity's player, which the game supplies at run time: only what the plug-in uses.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
