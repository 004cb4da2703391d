/*
 * Opens MainActivity from its leanback launcher entry and checks the settings list row by row. The
 * list holds four quick-key rows, the game-mode toggle with the picture row it adds, the tester,
 * key-code capture and a link to accessibility settings. rows() and list() reach views by child
 * position, so they depend on the layout's child order; InputTestActivityTest reuses list(). The
 * capture tests also cover a connected service, no service, and the screen being destroyed while a
 * capture is running.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the capture test, so the teardown checks for null before destroying it.
     */
    private ServiceController<KeysAccessibilityService> service;
    private ActivityController<MainActivity> screen;

    @After
    public void stopService() {
        // Destroys the service that the capture test connected.
        if (service != null) service.destroy();
    }

    private static void click(MainActivity activity, int position) {
        ListView list = list(activity);
        // Passes the position as the row id as well.
        list.performItemClick(null, position, position);
    }

    /** The activity that the launcher entry of the manifest opens, set up and resumed. */
    private MainActivity launch() {
        // setPackage limits resolution to this app, and the assertion checks that the manifest's
        // launcher entry points at MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), entry.activityInfo.name);
        // The controller is kept so the capture test can pause, stop and destroy the screen later.
        screen = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return screen.get();
    }

    /** Each row as the list shows it: title, then subtitle when there is one. */
    static List<String> rows(MainActivity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            if (row instanceof ViewGroup) {
                // Child 1 of a row holds the title and then the subtitle. The subtitle is included
                // only when visible, joined with " | ".
                ViewGroup texts = (ViewGroup) ((ViewGroup) row).getChildAt(1);
                text.append(((TextView) texts.getChildAt(0)).getText());
                TextView sub = (TextView) texts.getChildAt(1);
                if (sub.getVisibility() == View.VISIBLE) text.append(" | ").append(sub.getText());
            } else {
                // A row that is not a ViewGroup is the picture row, shown by its content
                // description.
                text.append("[picture] ").append(row.getContentDescription());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    static ListView list(MainActivity activity) {
        // Child 0 of the content view holds the header at index 0 and the list at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) root.getChildAt(1);
    }

    @Test
    public void launcherOpensSettingsWithServiceOffAndAllRows() {
        MainActivity activity = launch();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the header holds the title text and then the status text.
        ViewGroup texts = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        assertEquals("Кнопки пульта", ((TextView) texts.getChildAt(0)).getText().toString());
        TextView status = (TextView) texts.getChildAt(1);
        assertTrue(status.getText().toString().startsWith("Служба выключена"));
        // The off status is checked by its exact ARGB text colour.
        assertEquals(0xFFEF9A9A, status.getCurrentTextColor());

        List<String> rows = rows(activity);
        // The four quick-key rows follow the default code order 183, 185, 184, 186.
        assertEquals("Кнопка 1 (код 183) | Не назначено", rows.get(0));
        assertEquals("Кнопка 2 (код 185) | Не назначено", rows.get(1));
        assertEquals("Кнопка 3 (код 184) | Не назначено", rows.get(2));
        assertEquals("Кнопка 4 (код 186) | Не назначено", rows.get(3));
        assertTrue(rows.get(4).startsWith("Игровой режим | Выключен"));
        assertTrue(rows.get(5).startsWith("Тестер пульта"));
        assertEquals("Узнать код кнопки", rows.get(6));
        assertEquals("Настройки специальных возможностей", rows.get(7));
        assertEquals(8, rows.size());
    }

    @Test
    public void keyRowAssignsChosenAppAndLongPressClearsIt() {
        Host.installApp("com.example.kino", "Кино", "com.example.kino.Main",
                Intent.CATEGORY_LEANBACK_LAUNCHER);
        MainActivity activity = launch();
        click(activity, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Приложение для кнопки 183", shadowOf(dialog).getTitle().toString());
        // One entry a package, sorted by label: "Кино" comes before "Кнопки пульта".
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("com.example.kino", KeyMap.get(activity, 183));
        // The subtitle shows the label and then the package, separated by three spaces.
        assertEquals("Кнопка 1 (код 183) | Кино   com.example.kino", rows(activity).get(0));

        // Calls the long-click listener directly for row 0, which clears the assignment.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
        assertNull(KeyMap.get(activity, 183));
        assertEquals("Кнопка 1 (код 183) | Не назначено", rows(activity).get(0));
    }

    @Test
    public void keyRowWithoutLaunchableAppsToastsAndShowsNoDialog() {
        MainActivity activity = launch();
        // Only this app was launchable, so removing its own intent filter leaves the picker with
        // no entries.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName(app, MainActivity.class));
        click(activity, 0);
        assertEquals("Нет приложений для запуска", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gameModeRowSavesTogglesAndShowsRemotePicture() {
        MainActivity activity = launch();
        // The toggle is saved and shown at once, and the picture row is inserted at position 5,
        // making 9 rows; turning game mode off removes it again.
        click(activity, 4);
        assertTrue(KeyMap.isGameMode(activity));
        assertEquals("Игровой режим включён", ShadowToast.getTextOfLatestToast());
        List<String> rows = rows(activity);
        assertTrue(rows.get(4).startsWith("Игровой режим | Включён"));
        assertEquals("[picture] Пульт в игровом режиме", rows.get(5));
        assertEquals(9, rows.size());

        click(activity, 4);
        assertEquals("Игровой режим выключен", ShadowToast.getTextOfLatestToast());
        assertEquals(8, rows(activity).size());
    }

    @Test
    public void captureRowReportsTheLastRemoteKeyPressed() {
        // The service is created and connected before the screen opens, so the capture row shows
        // its dialog instead of opening accessibility settings.
        service = Robolectric.buildService(KeysAccessibilityService.class).create();
        service.get().onServiceConnected();
        Host.addRemote();
        MainActivity activity = launch();
        click(activity, 6);
        assertEquals("Узнать код кнопки", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A system key keeps working; a remote key is taken and kept.
        assertFalse(service.get().onKeyEvent(Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, Host.MG4_REMOTE)));
        // During capture the D-pad key passes through, while the TV input key is consumed on both
        // down and up.
        assertTrue(service.get().onKeyEvent(Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT, Host.MG4_REMOTE)));
        assertTrue(service.get().onKeyEvent(Host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_INPUT, Host.MG4_REMOTE)));

        // Running the clock 6300 ms closes the capture window, and the dialog then reports code
        // 178 with its KeyEvent name.
        ShadowLooper.idleMainLooper(6300, TimeUnit.MILLISECONDS);
        assertEquals("Код кнопки: 178 (KEYCODE_TV_INPUT)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The screen is closed before the next window ends: the window still closes, and no
        // dialog is built on the gone screen.
        click(activity, 6);
        service.get().onKeyEvent(Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT, Host.MG4_REMOTE));
        // The screen is destroyed while a capture is still open, so the window's end runs with no
        // screen.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(6300, TimeUnit.MILLISECONDS);
        // The latest dialog is still the capture dialog with its title, so nothing new was built,
        // and the saved end time "until" has been reset to 0.
        assertEquals("Узнать код кнопки", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, app.getSharedPreferences("capture", 0).getLong("until", -1));
    }

    @Test
    public void captureWithoutServiceAndAccessibilityRowOpenAccessibilitySettings() {
        MainActivity activity = launch();
        click(activity, 6);
        // Without a connected service the capture row opens accessibility settings and shows no
        // dialog.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(activity, 7);
        // The last row opens accessibility settings whether or not the service is connected.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
