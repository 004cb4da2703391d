/*
 * Unit tests drive RemotePadPolicy with explicit millisecond timestamps and check the Action each
 * event returns: arming, ticks, apps coming to front, screen off and on, disarming, choice of
 * remote, and saving and restoring a session. Each test builds its own policy and calls it in
 * order, so every assertion depends on the events before it. The env helper fills in for the
 * accessibility service and the real-gamepad check.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertEquals;

import com.talvetor.keys.RemotePadPolicy.Action;

import org.junit.Test;

public class RemotePadPolicyTest {
    private static final String GAME = "com.retroarch";
    private static final String TV = "com.example.tv";

    /** The accessibility service connected, with or without a real gamepad beside the remote. */
    private static RemotePadPolicy.Env env(boolean realGamepad) {
        // Only realGamepad varies; accessibilityConnected is fixed at true, so no case here covers
        // a disconnected service.
        return new RemotePadPolicy.Env() {
            @Override public boolean accessibilityConnected() { return true; }
            @Override public boolean realGamepad() { return realGamepad; }
        };
    }

    @Test
    public void noGameWithinTenSecondsTakesPadOffAndEndsSession() {
        RemotePadPolicy policy = new RemotePadPolicy();
        assertEquals(Action.SEND_ON, policy.onArm(0, true, false));
        // Arming at 0 asks for the next tick 2000 ms later. The tick at 2000 resends on, and one
        // at 3000 falls between resends and gives NONE. At 10_000 no game has come to front since
        // arming, so the pad goes off and a game at 10_500 no longer rearms.
        assertEquals(2000, policy.nextTickDelay(0));
        assertEquals(Action.SEND_ON, policy.onTick(2000));
        assertEquals(Action.NONE, policy.onTick(3000));
        assertEquals(Action.SEND_OFF, policy.onTick(10_000));
        assertEquals(Action.NONE, policy.onForeground(GAME, null, 10_500, env(false)));
    }

    @Test
    public void leavingGameTakesPadOffAfterGraceAndComingBackRearms() {
        RemotePadPolicy policy = new RemotePadPolicy();
        policy.onArm(0, true, false);
        assertEquals(Action.NONE, policy.onForeground(GAME, null, 500, env(false)));
        // The TV app coming to front at 3000 starts the grace. The tick at 3999 is still a resend,
        // and the one at 4000, a second after leaving, sends off.
        assertEquals(Action.NONE, policy.onForeground(TV, null, 3000, env(false)));
        // Overlays and the input method change nothing.
        assertEquals(Action.NONE, policy.onForeground("com.android.systemui", null, 3100, env(false)));
        assertEquals(Action.NONE, policy.onForeground("com.example.ime", "com.example.ime", 3100, env(false)));
        assertEquals(Action.SEND_ON, policy.onTick(3999));
        assertEquals(Action.SEND_OFF, policy.onTick(4000));
        assertEquals(Action.SEND_ON, policy.onForeground(GAME, null, 5000, env(false)));
        // Back within the grace, the pad stays on.
        policy.onForeground(TV, null, 6000, env(false));
        // Leaving at 6000 and returning at 6500 keeps the pad on, so the tick at 7000, two seconds
        // after the rearm at 5000, is a plain resend.
        policy.onForeground(GAME, null, 6500, env(false));
        assertEquals(Action.SEND_ON, policy.onTick(7000));
        // A fresh policy with nothing armed reports -1 from nextTickDelay.
        assertEquals(-1, new RemotePadPolicy().nextTickDelay(7000));
    }

    @Test
    public void screenOffAndServiceStopTakePadOffAndGameOnLitScreenRearms() {
        RemotePadPolicy policy = new RemotePadPolicy();
        // The game is in front before arming. The same game at 1500 with the screen off changes
        // nothing, and the screen coming back on at 2000 rearms at once.
        policy.onForeground(GAME, null, 0, env(false));
        assertEquals(Action.SEND_ON, policy.onArm(0, true, false));
        assertEquals(Action.SEND_OFF, policy.onScreenOff(1000));
        assertEquals(Action.NONE, policy.onForeground(GAME, null, 1500, env(false)));
        assertEquals(Action.SEND_ON, policy.onScreenOn(2000, env(false)));
        // Disarming with a reason sends off but keeps the session, since the game at 4000 arms
        // again.
        assertEquals(Action.SEND_OFF, policy.onDisarm("служба остановлена", 3000));
        assertEquals(Action.SEND_ON, policy.onForeground(GAME, null, 4000, env(false)));
        // Ten minutes with no game on screen end the session.
        policy.onScreenOff(5000);
        // The screen returns exactly SESSION_MS after it went off at 5000, which already counts as
        // past the session.
        assertEquals(Action.NONE, policy.onScreenOn(5000 + RemotePadPolicy.SESSION_MS, env(false)));
    }

    @Test
    public void unsupportedRemoteNeverArmsAndBoxStaysOffBesideRealGamepad() {
        // The false argument builds a policy that refuses every arm and gives UNSUPPORTED_REMOTE
        // as its reason.
        RemotePadPolicy unsupported = new RemotePadPolicy(false);
        assertEquals(Action.NONE, unsupported.onArm(0, true, false));
        assertEquals(RemotePadPolicy.UNSUPPORTED_REMOTE, unsupported.reason());

        RemotePadPolicy box = RemotePadPolicy.forRemote(GameRemote.BOX);
        // For BOX, both the third argument of onArm and realGamepad in Env keep the pad off. STICK
        // arms with the same arguments, and a second argument of false keeps a default policy off.
        assertEquals(Action.NONE, box.onArm(0, true, true));
        assertEquals("подключён настоящий геймпад", box.reason());
        assertEquals(Action.SEND_ON, box.onArm(0, true, false));
        assertEquals(Action.NONE, box.onForeground(GAME, null, 100, env(true)));
        assertEquals(Action.SEND_ON, RemotePadPolicy.forRemote(GameRemote.STICK).onArm(0, true, true));
        assertEquals(Action.NONE, new RemotePadPolicy().onArm(0, false, false));
    }

    @Test
    public void restoredSessionRearmsWhenGameReturnsButSnapshotFromAnotherClockIsRefused() {
        RemotePadPolicy before = new RemotePadPolicy();
        before.onForeground(GAME, null, 1000, env(false));
        before.onArm(1000, true, false);
        // The snapshot is taken at 1000 with the game in front and the pad armed.
        RemotePadPolicy.Snapshot saved = before.snapshot();

        RemotePadPolicy after = new RemotePadPolicy();
        // Restored at 5000, later than the snapshot, the policy rearms when the game comes to
        // front again.
        after.restore(saved, 5000);
        assertEquals(Action.SEND_ON, after.onForeground(GAME, null, 5000, env(false)));

        RemotePadPolicy rebooted = new RemotePadPolicy();
        // Restored at 500, earlier than the 1000 the snapshot was taken at, the policy refuses it,
        // so the game at 600 arms nothing.
        rebooted.restore(saved, 500);
        assertEquals(Action.NONE, rebooted.onForeground(GAME, null, 600, env(false)));
    }
}
