package com.talvetor.keys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Arms the remote pad, or takes it off, on request from the hub.
 */
public class RemotePadReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.talvetor.keys.action.REMOTE_PAD";

    /** true = arm the pad, false = the hub is back and the pad comes off. */
    public static final String EXTRA_ON = "on";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a different action is ignored.
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        // The requests below only post to the pad's thread and return at once.
        RemotePad pad = RemotePad.get(context);

        // A missing extra reads as false, so a bare broadcast takes the pad off.
        if (intent.getBooleanExtra(EXTRA_ON, false)) {
            pad.requestArm();
            return;
        }

        pad.requestHubOff("хаб вернулся на экран");
    }
}
