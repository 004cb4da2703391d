/*
 * Runs as an accessibility service that intercepts key events from remote-control devices and
 * decides, for each event, whether to consume it or pass it on. onAccessibilityEvent tracks the
 * foreground package and window class. These feed the color-key pass-through, the launcher OK-key
 * handling, and updateKeyFiltering's choice to request or drop key filtering. onKeyEvent routes a
 * remote key through the pass-through checks, the launcher select handling, the capture window
 * kept in shared preferences, and finally the quick-key launch posted to the main thread on key
 * up. getMainExecutor hands the framework an executor that posts to one shared background
 * HandlerThread, and the service posts its own follow-up work there too.
 */
package com.talvetor.keys;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Filters remote-control key events: launches quick keys, captures key codes for
 * configuration and handles the OK key on the stock TV launcher home screen.
 */
public class KeysAccessibilityService extends AccessibilityService {
    /**
     * Vendor and product ids compared with InputDevice values to recognize one specific remote;
     * isMg4RemoteEvent and hasRealGameController both use this pair.
     */
    private static final int MG4_VENDOR_ID = 11092;
    private static final int MG4_PRODUCT_ID = 5632;
    /**
     * Ids of the GLPad gamepad, which both isRemoteControlEvent and hasRealGameController exclude.
     */
    private static final int GLPAD_VENDOR_ID = 18252;
    private static final int GLPAD_PRODUCT_ID = 1;

    /**
     * Shared-preferences file and keys for key capture. While the current time is before the
     * stored until value, onKeyEvent stores each non-system key-down code under code and consumes
     * the key.
     */
    public static final String PREFS_CAPTURE = "capture";
    public static final String PREF_CAPTURE_UNTIL = "until";
    public static final String PREF_CAPTURE_CODE = "code";

    /** Color shortcut keys pass through unchanged in this settings screen. */
    private static final String TV_WALL_SETTINGS_ACTIVITY =
            "com.android.tv.settings.sbxtv_settings.TVWall_settings.TvwallSettingsActivity";

    /** Package of the stock Android TV launcher. */
    private static final String STOCK_TV_LAUNCHER = "com.google.android.tvlauncher";
    /** The only launcher build the OK-key handling is enabled for. */
    private static final int STOCK_TV_LAUNCHER_VERSION_CODE = 90_902_809;
    /**
     * Window class name that, together with the launcher package, marks the launcher home screen
     * in inStockLauncherHome.
     */
    private static final String STOCK_TV_LAUNCHER_HOME_ACTIVITY =
            "com.google.android.tvlauncher.MainActivity";

    /**
     * Set in onServiceConnected and cleared in onUnbind or onDestroy only while it still points at
     * this object. It is volatile so static callers see the latest connect or disconnect.
     */
    private static volatile KeysAccessibilityService instance;
    /**
     * Process-wide background handler, created once by callbackHandler() and shared by every
     * instance of the service.
     */
    private static Handler callbackHandler;
    /**
     * Field initializers run in declaration order, so this is assigned before callbackExecutor,
     * which posts to it.
     */
    private final Handler handler = callbackHandler();
    /**
     * Used only to post the quick-key launch from onKeyEvent onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Runs framework callbacks on the background thread, not in main ui. */
    private final Executor callbackExecutor = runnable -> {
        // Handler.post returns false when the looper is quitting; throwing tells the caller the
        // runnable was not accepted, as the Executor contract allows.
        if (!handler.post(runnable)) {
            throw new RejectedExecutionException();
        }
    };
    private InputManager inputManager;
    /**
     * Mirrors whether FLAG_REQUEST_FILTER_KEY_EVENTS is set. It starts true because
     * onServiceConnected sets the flag, and updateKeyFiltering compares against it to skip
     * redundant setServiceInfo calls.
     */
    private boolean keyFilteringEnabled = true;
    /**
     * Last seen foreground package, updated from each accessibility event and from the active
     * window root, and used for the home-screen check and logging.
     */
    private CharSequence activePackage;
    private boolean inTvWallSettings;
    /**
     * Tri-state cache: null means not checked yet. It is reset in onServiceConnected so the
     * launcher version is read again on each connection.
     */
    private Boolean supportedStockLauncherVersion;
    private boolean inStockLauncherHome;
    /**
     * Key code of the OK press being tracked on the launcher home, or 0 when none;
     * launcherLongClickSent records whether the delayed long click already fired for that press.
     */
    private int launcherSelectKey;
    private boolean launcherLongClickSent;
    /** Set while a game package is in the foreground; color shortcut keys then pass through. */
    private volatile boolean gameOnScreen;
    /**
     * Posted with the long-press timeout on key down. If the press is still tracked when it runs,
     * it sends ACTION_LONG_CLICK to the focused card and marks the press, so the later key up does
     * not also launch the app. It exits early once resetLauncherSelect has cleared the key.
     */
    private final Runnable launcherLongClick = () -> {
        if (launcherSelectKey == 0) {
            return;
        }
        Log.d("GreenLineKeys", "TVLauncher: long click, key=" + launcherSelectKey);
        launcherLongClickSent = true;
        performLauncherFocusAction(AccessibilityNodeInfo.ACTION_LONG_CLICK);
    };

    /** All framework work runs here; only the short launch hops to UI. */
    private static synchronized Handler callbackHandler() {
        // Lazily created under the class lock, so only one thread is started per process no matter
        // how often this is called.
        if (callbackHandler == null) {
            HandlerThread thread = new HandlerThread("a11y-keys");
            thread.start();
            callbackHandler = new Handler(thread.getLooper());
            // setThreadPriority without a thread id applies to the calling thread, so it is posted
            // to run on the new thread itself; failures are ignored and the default priority
            // stays.
            callbackHandler.post(() -> {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                } catch (Throwable ignored) {
                }
            });
        }
        return callbackHandler;
    }

    /**
     * Returning the background executor makes framework callbacks dispatched through
     * getMainExecutor run on the a11y-keys thread instead of the UI thread.
     */
    @Override
    public Executor getMainExecutor() {
        return callbackExecutor;
    }

    /** True while the service is connected. */
    public static boolean isConnected() {
        return instance != null;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        // Forces isSupportedStockLauncherVersion to query the package manager again on this
        // connection.
        supportedStockLauncherVersion = null;
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        if (inputManager != null) {
            // Device callbacks arrive on the background handler, the same thread the posted
            // updateKeyFiltering calls run on.
            inputManager.registerInputDeviceListener(inputDeviceListener, handler);
        }
        // Starts from the existing service info, or a blank one, and adds key filtering so
        // onKeyEvent receives events; keyFilteringEnabled already starts true to match.
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            info = new AccessibilityServiceInfo();
        }
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        setServiceInfo(info);
        // Posted to the background thread. It fills activePackage from the active window root
        // before passing it to onForegroundWindow, so the pass-through and RemotePad state start
        // from the current screen.
        handler.post(() -> {
            syncActivePackageAndKeyFiltering();
            onForegroundWindow(activePackage);
        });
        Log.i("GreenLineKeys", "служба подключена");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int type = event.getEventType();
        CharSequence pkg = event.getPackageName();
        // Any event from a new package updates activePackage and re-runs updateKeyFiltering at
        // once, before the type checks below.
        if (pkg != null && !pkg.equals(activePackage)) {
            activePackage = pkg;
            updateKeyFiltering();
        }
        // For windows-changed events, the package is re-read from the active window root on the
        // background thread, and the window-state branch is skipped.
        if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            handler.post(this::syncActivePackageAndKeyFiltering);
            return;
        }
        // Only window-state changes update the foreground, the TV wall settings flag and the
        // launcher home flag; a null class name clears both flags.
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            onForegroundWindow(pkg);
            CharSequence cls = event.getClassName();
            inTvWallSettings = cls != null
                    && TV_WALL_SETTINGS_ACTIVITY.contentEquals(cls);
            inStockLauncherHome = pkg != null
                    && STOCK_TV_LAUNCHER.contentEquals(pkg)
                    && cls != null
                    && STOCK_TV_LAUNCHER_HOME_ACTIVITY.contentEquals(cls);
            // Leaving the launcher home cancels a pending long click and forgets the tracked OK
            // key.
            if (!inStockLauncherHome) {
                resetLauncherSelect();
            }
        }
    }

    /** Overlay windows such as the input method do not change the foreground state. */
    private void onForegroundWindow(CharSequence fgPkg) {
        // The input method package is passed along so RemotePadPolicy can treat it as an overlay.
        // When the foreground counts as an overlay, gameOnScreen and RemotePad keep their previous
        // state.
        String imePkg = currentInputMethodPackage();
        if (RemotePadPolicy.isOverlayPackage(fgPkg, imePkg)) {
            return;
        }
        gameOnScreen = RemotePadPolicy.isGamePackage(fgPkg);
        RemotePad.get(this).onForeground(fgPkg, imePkg);
    }

    /**
     * Reads the default input method id from secure settings as a flattened component name and
     * returns its package. A null setting, an unparsable id or any thrown error yields null.
     */
    private String currentInputMethodPackage() {
        try {
            String id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            ComponentName component = id == null ? null : ComponentName.unflattenFromString(id);
            return component == null ? null : component.getPackageName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Re-evaluates key filtering from outside the service. */
    public static void refreshKeyFiltering() {
        // Reads the volatile instance once into a local, so the check and the post use the same
        // object; does nothing while disconnected.
        KeysAccessibilityService service = instance;
        if (service != null) {
            service.handler.post(service::updateKeyFiltering);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the static instance only if it still refers to this object, so a newer connected
        // instance is left in place.
        if (instance == this) {
            instance = null;
        }
        // Asks RemotePad to disarm with a reason, then unregisters the device listener on the
        // background thread where it was registered.
        RemotePad.get(this).requestDisarm("служба доступности отключена");
        handler.post(this::unregisterInputDeviceListener);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        RemotePad.get(this).requestDisarm("служба доступности остановлена");
        // Also cancels any pending launcher long click, posted so it runs on the same thread as
        // the launcherLongClick callback.
        handler.post(() -> {
            unregisterInputDeviceListener();
            resetLauncherSelect();
        });
        super.onDestroy();
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        Log.d("GreenLineKeys", "onKeyEvent code=" + event.getKeyCode()
                + " action=" + event.getAction()
                + " deviceId=" + event.getDeviceId()
                + " remote=" + isRemoteControlEvent(event)
                + " filtering=" + keyFilteringEnabled
                + " pkg=" + activePackage);
        // Keys from devices that are not remotes, such as game controllers, the GLPad and virtual
        // devices, are never consumed.
        if (!isRemoteControlEvent(event)) {
            return false;
        }

        int keyCode = event.getKeyCode();
        // Quick keys pass through untouched while game mode is on, a game is in the foreground, or
        // the TV wall settings screen is shown.
        if (((KeyMap.isGameMode(this) || gameOnScreen) && isColorShortcutKey(keyCode))
                || (inTvWallSettings && isColorShortcutKey(keyCode))) {
            return false;
        }
        // OK and Enter first try the launcher home handling. A non-null result is final; null
        // falls through to capture and quick keys.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            Boolean launcherResult = handleStockLauncherSelect(event);
            if (launcherResult != null) {
                return launcherResult;
            }
        }
        SharedPreferences capture = getSharedPreferences(PREFS_CAPTURE, MODE_PRIVATE);
        // Capture is active while now is before the stored deadline. A missing deadline reads as
        // 0, so capture is off by default. Example: a deadline of now plus 10000 ms captures any
        // non-system key pressed in the next ten seconds.
        if (System.currentTimeMillis() < capture.getLong(PREF_CAPTURE_UNTIL, 0)) {
            // System keys keep working while a key is being captured.
            if (isSystemKey(keyCode)) {
                return false;
            }
            // Only key down stores the code, but both down and up are consumed so the captured key
            // does nothing else.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                capture.edit().putInt(PREF_CAPTURE_CODE, keyCode).apply();
                Log.i("GreenLineKeys", "поймана кнопка: keyCode=" + keyCode
                        + " scanCode=" + event.getScanCode());
            }
            return true;
        }

        if (KeyMap.get(this, keyCode) == null) {
            // Unmapped keys keep their stock action.
            return false;
        }

        // The down is consumed without action so the app never sees half a press; the launch waits
        // for the matching up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Launch on key up, on the main thread.
        mainHandler.post(() -> QuickKeys.launchForKeyCode(KeysAccessibilityService.this, keyCode));
        return true;
    }

    /**
     * Handles the OK key on the stock TV launcher home screen: a short press launches the
     * app of the focused card, a long press sends a long click to it.
     * Returns null when the event is left to the normal path.
     */
    private Boolean handleStockLauncherSelect(KeyEvent event) {
        // Returns null unless the supported launcher version shows its home screen and the active
        // window root belongs to the launcher.
        if (!isLauncherWindowActive()) {
            return null;
        }
        int action = event.getAction();
        int key = event.getKeyCode();
        Log.d("GreenLineKeys", "TVLauncher: key=" + key
                + " action=" + action
                + " repeat=" + event.getRepeatCount()
                + " eventTime=" + event.getEventTime());
        // A fresh down starts tracking only when the focused card resolves to an app. Otherwise
        // the key falls through and the launcher handles it normally.
        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (!hasClickableLauncherFocus()) {
                return null;
            }
            launcherSelectKey = key;
            launcherLongClickSent = false;
            // The long click is scheduled on the background handler after the system long-press
            // timeout; a key up before then cancels it through resetLauncherSelect.
            handler.postDelayed(launcherLongClick, ViewConfiguration.getLongPressTimeout());
            return true;
        }
        // Events for a different key, or arriving while nothing is tracked (launcherSelectKey is
        // 0), take the normal path.
        if (launcherSelectKey != key) {
            return null;
        }
        // Repeated downs of the tracked key are consumed so the launcher never sees a held OK.
        if (action == KeyEvent.ACTION_DOWN) {
            return true;
        }
        // The flags are read before resetLauncherSelect clears them. A short click launches the
        // focused app; a cancelled event, or one whose long click already fired, only ends the
        // press.
        if (action == KeyEvent.ACTION_UP) {
            boolean cancelled = event.isCanceled();
            boolean handledLongClick = launcherLongClickSent;
            resetLauncherSelect();
            if (!cancelled && !handledLongClick) {
                Log.d("GreenLineKeys", "TVLauncher: short click, key=" + key);
                // The up is consumed even when the launch fails, so the launcher never receives
                // the click.
                if (!launchFocusedLauncherApp()) {
                    Log.w("GreenLineKeys", "TVLauncher: короткий клик поглощён, "
                            + "чтобы ACTION_CLICK не открыл контекстное меню");
                }
            }
            return true;
        }
        // Any other action of the tracked key is consumed as well.
        return true;
    }

    /** True when the focused launcher card resolves to a launchable app. */
    private boolean hasClickableLauncherFocus() {
        // True only when a focused clickable card has an app_title label that
        // resolveLauncherComponent maps to one component.
        String title = currentLauncherAppLabel();
        return title != null && resolveLauncherComponent(title) != null;
    }

    /**
     * Performs the given accessibility action on the clickable focused card and recycles the node;
     * returns false when there is no such card or the action is refused.
     */
    private boolean performLauncherFocusAction(int action) {
        AccessibilityNodeInfo target = findClickableLauncherFocus();
        if (target == null) {
            return false;
        }
        boolean done = target.performAction(action);
        target.recycle();
        return done;
    }

    /**
     * Starts the app of the focused TVLauncher card.
     * The card title is read from the focused node and resolved to a launcher activity.
     */
    private boolean launchFocusedLauncherApp() {
        String label = currentLauncherAppLabel();
        if (label == null || label.isEmpty()) {
            Log.d("GreenLineKeys", "TVLauncher: у карточки нет app_title");
            return false;
        }
        Log.d("GreenLineKeys", "TVLauncher: выбранная карточка " + label);
        // This KeyMap lookup only logs the exact package; resolveLauncherComponent looks it up
        // again and uses it.
        String homePackage = KeyMap.homePackageForLabel(label);
        if (homePackage != null) {
            Log.d("GreenLineKeys", "TVLauncher: точный пакет из конструктора " + homePackage);
        }
        ComponentName launch = resolveLauncherComponent(label);
        if (launch == null) {
            return false;
        }
        // First starts the component with the leanback launcher category. If that throws, it
        // retries with the regular launcher category and returns false only when both attempts
        // throw.
        try {
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                    .setComponent(launch)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            Log.i("GreenLineKeys", "TVLauncher: " + label + " -> "
                    + launch.flattenToShortString());
            return true;
        } catch (Throwable e) {
            try {
                startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(launch)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                Log.i("GreenLineKeys", "TVLauncher: " + label + " -> "
                        + launch.flattenToShortString() + " через LAUNCHER");
                return true;
            } catch (Throwable fallbackError) {
                Log.w("GreenLineKeys", "не смогли открыть карточку " + label + ": " + fallbackError);
                return false;
            }
        }
    }

    /**
     * Returns the focused card's title only if it resolves to an app, so callers get null for
     * cards without a resolvable title.
     */
    private String currentLauncherAppLabel() {
        AccessibilityNodeInfo target = findClickableLauncherFocus();
        if (target == null) {
            return null;
        }
        String label = findAppTitle(target);
        target.recycle();
        return label != null && resolveLauncherComponent(label) != null ? label : null;
    }

    private boolean isLauncherWindowActive() {
        // Combines the window-state flag, which changes only on window-state events, with the
        // version check and a live check that the active window root belongs to the launcher.
        if (!inStockLauncherHome || !isSupportedStockLauncherVersion()) {
            return false;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return false;
        }
        CharSequence rootPackage = root.getPackageName();
        root.recycle();
        return rootPackage != null && STOCK_TV_LAUNCHER.contentEquals(rootPackage);
    }

    /**
     * Compares the installed launcher's versionCode exactly with the one build. Any other build,
     * or a missing package, disables the OK-key handling until the next connection.
     */
    private boolean isSupportedStockLauncherVersion() {
        if (supportedStockLauncherVersion != null) {
            return supportedStockLauncherVersion;
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(STOCK_TV_LAUNCHER, 0);
            supportedStockLauncherVersion =
                    info.versionCode == STOCK_TV_LAUNCHER_VERSION_CODE;
            if (!supportedStockLauncherVersion) {
                Log.i("GreenLineKeys", "TVLauncher workaround отключён: versionCode="
                        + info.versionCode + ", ожидается=" + STOCK_TV_LAUNCHER_VERSION_CODE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            supportedStockLauncherVersion = false;
        }
        return supportedStockLauncherVersion;
    }

    /**
     * Resolves a card title to a launcher component: the exact package from KeyMap first,
     * otherwise the single best label match among launcher activities.
     */
    private ComponentName resolveLauncherComponent(String label) {
        if (label == null || label.isEmpty()) {
            return null;
        }
        PackageManager pm = getPackageManager();
        String exactPackage = KeyMap.homePackageForLabel(label);
        // A package configured in KeyMap wins: its leanback launch intent is preferred, then the
        // regular one. If neither has a component, label matching follows.
        if (exactPackage != null) {
            Intent leanback = pm.getLeanbackLaunchIntentForPackage(exactPackage);
            if (leanback == null) {
                leanback = pm.getLaunchIntentForPackage(exactPackage);
            }
            if (leanback != null && leanback.getComponent() != null) {
                return leanback.getComponent();
            }
        }
        // Both launcher categories are scanned, and each activity scores the better of its own
        // label and its application label.
        String[] categories = {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER};
        ComponentName best = null;
        boolean ambiguous = false;
        int bestScore = 0;
        for (String category : categories) {
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(category), 0);
            for (ResolveInfo ri : activities) {
                if (ri.activityInfo == null) {
                    continue;
                }
                ComponentName component = new ComponentName(ri.activityInfo.packageName,
                        ri.activityInfo.name);
                int score = Math.max(labelMatchScore(label, ri.loadLabel(pm)),
                        labelMatchScore(label, ri.activityInfo.applicationInfo.loadLabel(pm)));
                // A higher score replaces the best and clears ambiguity. An equal nonzero score
                // from a different package marks the result ambiguous, while a tie within the same
                // package keeps the first. Example: two apps scoring 90 leave it ambiguous, but a
                // later one at 100 wins.
                if (score > bestScore) {
                    best = component;
                    bestScore = score;
                    ambiguous = false;
                } else if (score > 0 && score == bestScore && best != null
                        && !best.equals(component)
                        && !best.getPackageName().equals(component.getPackageName())) {
                    ambiguous = true;
                }
            }
        }
        // No score above zero, or an unresolved tie, yields null, and the card then counts as not
        // clickable.
        if (best == null || ambiguous) {
            Log.d("GreenLineKeys", "TVLauncher: нет однозначного приложения для "
                    + label + ", score=" + bestScore + ", ambiguous=" + ambiguous);
            return null;
        }
        return best;
    }

    private String findAppTitle(AccessibilityNodeInfo root) {
        return findTextByViewId(root,
                "com.google.android.tvlauncher:id/app_title");
    }

    /**
     * Depth-first search in child order that returns the first matching node's non-blank label and
     * recycles each child after searching it. A matching node without a label does not stop the
     * search into its children.
     */
    private String findTextByViewId(AccessibilityNodeInfo node, String viewId) {
        if (viewId.equals(node.getViewIdResourceName())) {
            String label = nodeLabel(node);
            if (label != null) {
                return label;
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) {
                continue;
            }
            String label = findTextByViewId(child, viewId);
            child.recycle();
            if (label != null) {
                return label;
            }
        }
        return null;
    }

    /**
     * Text wins over content description; both are trimmed, and blank values count as absent.
     */
    private String nodeLabel(AccessibilityNodeInfo node) {
        CharSequence text = node.getText();
        if (text != null && !text.toString().trim().isEmpty()) {
            return text.toString().trim();
        }
        CharSequence description = node.getContentDescription();
        if (description != null && !description.toString().trim().isEmpty()) {
            return description.toString().trim();
        }
        return null;
    }

    /**
     * Scores 100 for a case-insensitive exact match and 90 when equal after normalizing. It scores
     * 60 when one normalized string contains the other and the shorter has at least 5 characters,
     * otherwise 0. Example: "Music Player" against "Music" gives "musicplayer" and "music"; the
     * shorter has 5 characters and is contained, so 60.
     */
    private static int labelMatchScore(String target, CharSequence rawLabel) {
        if (rawLabel == null) {
            return 0;
        }
        String label = rawLabel.toString().trim();
        if (label.isEmpty()) {
            return 0;
        }
        if (target.equalsIgnoreCase(label)) {
            return 100;
        }
        String normalizedTarget = normalizeLabel(target);
        String normalizedLabel = normalizeLabel(label);
        if (normalizedTarget.isEmpty() || normalizedLabel.isEmpty()) {
            return 0;
        }
        if (normalizedTarget.equals(normalizedLabel)) {
            return 90;
        }
        int overlap = Math.min(normalizedTarget.length(), normalizedLabel.length());
        if (overlap >= 5
                && (normalizedTarget.contains(normalizedLabel)
                || normalizedLabel.contains(normalizedTarget))) {
            return 60;
        }
        return 0;
    }

    /**
     * Lowercases with the root locale and strips every run of characters that are not letters or
     * digits, so "My-App 2" becomes "myapp2".
     */
    private static String normalizeLabel(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /**
     * Returns the input-focused node, walked up to its nearest clickable ancestor, only when the
     * active window belongs to the launcher. The caller must recycle the returned node.
     */
    private AccessibilityNodeInfo findClickableLauncherFocus() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null || root.getPackageName() == null
                || !STOCK_TV_LAUNCHER.contentEquals(root.getPackageName())) {
            if (root != null) {
                root.recycle();
            }
            return null;
        }
        AccessibilityNodeInfo focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        root.recycle();
        return clickableAncestor(focused);
    }

    /**
     * Recycles each non-clickable node as it climbs; returns null if no node up to the root is
     * clickable.
     */
    private AccessibilityNodeInfo clickableAncestor(AccessibilityNodeInfo node) {
        while (node != null && !node.isClickable()) {
            AccessibilityNodeInfo parent = node.getParent();
            node.recycle();
            node = parent;
        }
        return node;
    }

    /**
     * Cancels a pending long click and clears the tracked key. It is called on leaving the
     * launcher home, when filtering turns off, on key up and on destroy.
     */
    private void resetLauncherSelect() {
        handler.removeCallbacks(launcherLongClick);
        launcherSelectKey = 0;
        launcherLongClickSent = false;
    }

    /** Keys configured as quick keys. */
    private boolean isColorShortcutKey(int keyCode) {
        return QuickKeys.isQuickKey(this, keyCode);
    }

    /** Identifies the MG4 remote by vendor and product id. */
    private static boolean isMg4RemoteEvent(KeyEvent event) {
        InputDevice device = InputDevice.getDevice(event.getDeviceId());
        return device != null
                && device.getVendorId() == MG4_VENDOR_ID
                && device.getProductId() == MG4_PRODUCT_ID;
    }

    /**
     * The MG4 remote always counts; otherwise a physical D-pad or keyboard device that is
     * neither the GLPad nor a real game controller.
     */
    private static boolean isRemoteControlEvent(KeyEvent event) {
        // The specific remote is accepted before any other check, so the virtual and game
        // controller exclusions below never apply to it.
        if (isMg4RemoteEvent(event)) {
            return true;
        }
        InputDevice device = InputDevice.getDevice(event.getDeviceId());
        if (device == null || device.isVirtual()) {
            return false;
        }
        if (isGlpadGamepad(device)) {
            return false;
        }
        if (isRealGameController(device)) {
            return false;
        }
        // Remaining physical devices count when their sources include the full keyboard or D-pad
        // source bits.
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                || (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    /** Identifies the GLPad gamepad by vendor and product id. */
    private static boolean isGlpadGamepad(InputDevice device) {
        return device.getVendorId() == GLPAD_VENDOR_ID
                && device.getProductId() == GLPAD_PRODUCT_ID;
    }

    /** True while a real game controller is connected; the MG4 remote and the GLPad do not count. */
    static boolean hasRealGameController() {
        // Scans all current input devices, skipping unknown and virtual ones, the listed remote
        // and the GLPad; the first remaining device that looks like a game controller returns
        // true.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) {
                continue;
            }
            if ((device.getVendorId() == MG4_VENDOR_ID
                    && device.getProductId() == MG4_PRODUCT_ID)
                    || isGlpadGamepad(device)) {
                continue;
            }
            if (isRealGameController(device)) {
                Log.i("GreenLineKeys", "найден игровой контроллер: " + device.getName());
                return true;
            }
        }
        return false;
    }

    /** A gamepad or joystick source that also reports X and Y joystick axes. */
    private static boolean isRealGameController(InputDevice device) {
        // Needs a gamepad or joystick source plus X and Y axes reported for the joystick source,
        // so a device with a gamepad source but no stick axes does not count.
        int sources = device.getSources();
        if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return false;
        }
        return device.getMotionRange(MotionEvent.AXIS_X,
                InputDevice.SOURCE_JOYSTICK) != null
                && device.getMotionRange(MotionEvent.AXIS_Y,
                InputDevice.SOURCE_JOYSTICK) != null;
    }

    /**
     * Turns key event filtering on or off: in game mode only on the home screen, otherwise
     * off only while another game controller is connected and the home screen is not active.
     */
    private void updateKeyFiltering() {
        // Game mode on gives true only on the home screen. With game mode off, a real controller
        // outside the home screen gives false, and every other case gives true.
        boolean fullControl;
        if (KeyMap.isGameMode(this)) {
            fullControl = isActiveHomePackage();
        } else if (hasRealGameController() && !isActiveHomePackage()) {
            fullControl = false;
        } else {
            fullControl = true;
        }

        // Nothing changes when the computed state matches the cached one, which avoids a
        // setServiceInfo call on every event.
        if (fullControl == keyFilteringEnabled) {
            return;
        }
        // If the service info is unavailable, the cached state stays as it was, so the next call
        // tries again.
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        if (fullControl) {
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        } else {
            // Dropping the flag also ends launcher OK tracking, since no key up will reach
            // onKeyEvent to finish the press.
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            resetLauncherSelect();
        }
        setServiceInfo(info);
        keyFilteringEnabled = fullControl;
        Log.i("GreenLineKeys", "фильтр кнопок "
                + (fullControl ? "включён" : "отключён")
                + ", package=" + activePackage);
    }

    /** Refreshes the active package from the active window, then key filtering. */
    private void syncActivePackageAndKeyFiltering() {
        // A root without a package name leaves activePackage unchanged.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) {
            CharSequence packageName = root.getPackageName();
            if (packageName != null) {
                activePackage = packageName;
            }
            root.recycle();
        }
        updateKeyFiltering();
    }

    /**
     * Resolves the current default home activity on each call and compares its package with
     * activePackage. A null activePackage or no resolvable home gives false.
     */
    private boolean isActiveHomePackage() {
        if (activePackage == null) {
            return false;
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = getPackageManager()
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return resolved != null
                && resolved.activityInfo != null
                && activePackage.toString().equals(resolved.activityInfo.packageName);
    }

    /**
     * Nulling inputManager makes a second call, such as onUnbind followed by onDestroy, a no-op.
     */
    private void unregisterInputDeviceListener() {
        if (inputManager == null) {
            return;
        }
        inputManager.unregisterInputDeviceListener(inputDeviceListener);
        inputManager = null;
    }

    /** Re-evaluates key filtering whenever input devices change. */
    private final InputManager.InputDeviceListener inputDeviceListener =
            new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    updateKeyFiltering();
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    updateKeyFiltering();
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                    updateKeyFiltering();
                }
            };

    /**
     * Keys that stay usable during capture: the D-pad, OK and Enter, volume, power, home and back.
     */
    private static boolean isSystemKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return true;
            default:
                return false;
        }
    }
}
