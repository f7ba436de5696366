package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view (the engine is not part of this project).
 * It is an empty view: no game runs in it. Made for an activity, it becomes currentActivity,
 * the activity that the game's scripts and plug-ins reach.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public void quit() {
        destroy();
    }

    public void destroy() {
        removeAllViews();
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
