/*
 * Builds its whole settings screen in code: a header with a status line, and a ListView whose rows
 * `refresh()` rebuilds from KeyMap on every resume and after each change. Each key row opens an
 * app chooser dialog that stores the picked package with `KeyMap.set`, and a long press clears it.
 * Other rows flip the game mode flag and ask KeysAccessibilityService to refresh key filtering,
 * open the accessibility settings, start InputTestActivity, or arm a timed capture window in
 * shared preferences whose result is read back afterwards. The `codes` and `rows` lists are shared
 * between `refresh`, the click handlers and the adapter.
 */
package com.talvetor.keys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Экран настройки назначения кнопок пульта на приложения и режима игры. */
public class MainActivity extends Activity {

    /**
     * Row kinds stored in `Row.kind`; the click handler and the adapter switch on these values,
     * and only `ROW_GAME_PICTURE` gets its own view type.
     */
    private static final int ROW_KEY = 0;
    private static final int ROW_GAME_MODE = 1;
    private static final int ROW_GAME_PICTURE = 2;
    private static final int ROW_CAPTURE = 3;
    private static final int ROW_ACCESSIBILITY = 4;
    private static final int ROW_INPUT_TEST = 5;
    /**
     * Length of the capture window in ms; the result is read 300 ms after it ends, at 6300 ms.
     */
    private static final long CAPTURE_MS = 6000;

    /**
     * Key codes in the order `KeyMap.allCodes` returns them; `refresh` puts one key row per code
     * at the front of `rows`, so for key rows the list position is also the index into `codes`.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Backing list for RowAdapter, rebuilt completely by `refresh`; the order is key rows, game
     * mode, the optional picture, input test, capture, accessibility.
     */
    private final List<Row> rows = new ArrayList<>();

    private TextView status;
    private ListView list;
    private RowAdapter adapter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_remote);
        head.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(26);
        texts.addView(title);
        status = new TextView(this);
        status.setTextSize(13);
        texts.addView(status);
        head.addView(texts);

        root.addView(head);

        list = new ListView(this);
        list.setDivider(null);
        list.setPadding(0, dp(12), 0, 0);
        adapter = new RowAdapter();
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Positions index `rows` directly; the picture row is disabled in the adapter and has no
        // case here.
        list.setOnItemClickListener((p, v, pos, id) -> {
            switch (rows.get(pos).kind) {
                case ROW_KEY:
                    // Valid only for key rows, which occupy positions 0 to `codes.size()-1`, so
                    // `pos` also indexes `codes`.
                    chooseApp(codes.get(pos));
                    break;
                case ROW_GAME_MODE:
                    toggleGameMode();
                    break;
                case ROW_CAPTURE:
                    captureKey();
                    break;
                case ROW_ACCESSIBILITY:
                    openAccessibilitySettings();
                    break;
                case ROW_INPUT_TEST:
                    startActivity(new Intent(MainActivity.this, InputTestActivity.class));
                    break;
                default:
                    break;
            }
        });
        // A long press clears a key's mapping; returning false for other rows leaves the event
        // unconsumed.
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            if (rows.get(pos).kind != ROW_KEY) return false;
            KeyMap.set(this, codes.get(pos), null);
            refresh();
            return true;
        });
    }

    /**
     * Rebuilding on every resume picks up changes made while the screen was away, such as the
     * service status after a visit to system settings.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    /**
     * Converts dp to pixels by the screen density, truncating: with density 1.5, dp(24) gives 36
     * and dp(7) gives 10 (10.5 cut down).
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /**
     * Rebuilds `codes` and `rows` from KeyMap, then notifies the adapter; the two must stay in
     * step because the click handlers look up codes by list position.
     */
    private void refresh() {
        codes.clear();
        codes.addAll(KeyMap.allCodes(this));

        rows.clear();
        for (int i = 0; i < codes.size(); i++) {
            int code = codes.get(i);
            String pkg = KeyMap.get(this, code);
            // The first four codes are shown as 1 to 4; from the fifth on, the Android key name is
            // used, for example `KEYCODE_ENTER` for code 66.
            String keyName = i < 4 ? String.valueOf(i + 1) : KeyEvent.keyCodeToString(code);
            // An unassigned key, or a package whose icon cannot be loaded, falls back to the app's
            // own remote icon.
            Drawable icon = pkg == null ? null : appIcon(pkg);
            if (icon == null) icon = getDrawable(R.drawable.ic_remote);
            // The subtitle is the stored app's label followed by the raw stored string, or the
            // not-set text.
            rows.add(new Row(ROW_KEY, icon,
                    getString(R.string.row_button, keyName, code),
                    pkg == null ? getString(R.string.not_set) : KeyMap.label(this, pkg) + "   " + pkg));
        }

        boolean game = KeyMap.isGameMode(this);
        rows.add(new Row(ROW_GAME_MODE,
                getDrawable(game ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
                getString(R.string.row_game_mode),
                getString(game ? R.string.game_mode_on : R.string.game_mode_off)));
        // The picture row exists only while game mode is on, so every row after it shifts by one
        // position.
        if (game) {
            rows.add(new Row(ROW_GAME_PICTURE, getDrawable(GameRemote.current().picture),
                    getString(R.string.game_remote_picture), null));
        }

        rows.add(new Row(ROW_INPUT_TEST, getDrawable(android.R.drawable.ic_menu_view),
                "Тестер пульта Y5",
                "Вход пульта → геймпад → события Android. Проверка сочетаний."));
        rows.add(new Row(ROW_CAPTURE, getDrawable(android.R.drawable.ic_menu_search),
                getString(R.string.row_capture), null));
        rows.add(new Row(ROW_ACCESSIBILITY, getDrawable(android.R.drawable.ic_menu_manage),
                getString(R.string.row_accessibility), null));
        // Notify only once `rows` is complete, since the adapter reads `rows` directly.
        adapter.notifyDataSetChanged();

        // The status line reflects only whether the service reports itself connected at the moment
        // of the refresh.
        boolean on = KeysAccessibilityService.isConnected();
        status.setText(getString(on ? R.string.service_on : R.string.service_off));
        status.setTextColor(Color.parseColor(on ? "#81C784" : "#EF9A9A"));
    }

    /**
     * Stores the flipped flag first, then asks the service to refresh key filtering, then rebuilds
     * the list so the game mode row and picture row match the new value.
     */
    private void toggleGameMode() {
        boolean enabled = !KeyMap.isGameMode(this);
        KeyMap.setGameMode(this, enabled);
        KeysAccessibilityService.refreshKeyFiltering();
        Toast.makeText(this,
                getString(enabled ? R.string.game_mode_toast_on : R.string.game_mode_toast_off),
                Toast.LENGTH_SHORT).show();
        refresh();
    }

    private Drawable appIcon(String pkg) {
        // A stored value may be a component string with a slash; only the part before it is the
        // package, so "com.a/.Main" gives "com.a".
        String packageName = pkg.contains("/") ? pkg.substring(0, pkg.indexOf('/')) : pkg;
        // Any lookup failure, including an uninstalled package, yields null, and the caller then
        // uses the default icon.
        try { return getPackageManager().getApplicationIcon(packageName); }
        catch (Exception e) { return null; }
    }

    /**
     * One list entry; `chooseApp` reuses it for its dialog, where `subtitle` holds the package
     * name.
     */
    private static final class Row {
        final int kind;
        Drawable icon;
        String title;
        String subtitle;
        Row(int kind, Drawable icon, String title, String subtitle) {
            this.kind = kind; this.icon = icon; this.title = title; this.subtitle = subtitle;
        }
    }

    private final class RowAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int pos) { return rows.get(pos); }
        @Override public long getItemId(int pos) { return pos; }
        /**
         * Two view types keep recycled views from the picture row apart from normal rows, so the
         * casts in `getView` hold.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int pos) {
            return rows.get(pos).kind == ROW_GAME_PICTURE ? 1 : 0;
        }
        /**
         * The picture row is not enabled, so it cannot be clicked or selected.
         */
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public boolean isEnabled(int pos) { return rows.get(pos).kind != ROW_GAME_PICTURE; }

        @Override public View getView(int pos, View cv, ViewGroup p) {
            Row row = rows.get(pos);
            if (row.kind == ROW_GAME_PICTURE) {
                // `cv` can only come from an earlier picture row, because of `getItemViewType`.
                ImageView picture = (ImageView) cv;
                if (picture == null) picture = buildPictureView();
                picture.setImageDrawable(row.icon);
                picture.setContentDescription(row.title);
                return picture;
            }

            // `buildRowView` must keep the icon at child 0 and the text column at child 1 (title,
            // then subtitle), or these casts fail.
            LinearLayout rowView = (LinearLayout) cv;
            if (rowView == null) rowView = buildRowView();
            ((ImageView) rowView.getChildAt(0)).setImageDrawable(row.icon);
            LinearLayout texts = (LinearLayout) rowView.getChildAt(1);
            ((TextView) texts.getChildAt(0)).setText(row.title);
            TextView sub = (TextView) texts.getChildAt(1);
            sub.setText(row.subtitle == null ? "" : row.subtitle);
            // A missing subtitle hides the view instead of leaving an empty line under the title.
            sub.setVisibility(row.subtitle == null ? View.GONE : View.VISIBLE);
            return rowView;
        }

        private LinearLayout buildRowView() {
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(10), dp(8), dp(10));

            ImageView icon = new ImageView(MainActivity.this);
            row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));

            LinearLayout texts = new LinearLayout(MainActivity.this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp(14), 0, 0, 0);
            TextView title = new TextView(MainActivity.this);
            title.setTextSize(17);
            texts.addView(title);
            TextView sub = new TextView(MainActivity.this);
            sub.setTextSize(13);
            sub.setTextColor(Color.parseColor("#B0BEC5"));
            texts.addView(sub);
            row.addView(texts);
            return row;
        }

        private ImageView buildPictureView() {
            ImageView picture = new ImageView(MainActivity.this);
            // Uses AbsListView params because the image is added directly to the ListView; with
            // `adjustViewBounds`, the height follows the image's aspect ratio up to 220 dp.
            picture.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            picture.setAdjustViewBounds(true);
            picture.setMaxHeight(dp(220));
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picture.setPadding(dp(8), dp(4), dp(8), dp(12));
            picture.setFocusable(false);
            return picture;
        }
    }

    /**
     * Lists launchable apps in a dialog and stores the picked package for `code`; `packages` and
     * `items` are filled in parallel, so the dialog index `which` selects `packages.get(which)`.
     */
    private void chooseApp(final int code) {
        final PackageManager pm = getPackageManager();
        final List<String> packages = new ArrayList<>();
        final List<Row> items = new ArrayList<>();

        List<ResolveInfo> all = new ArrayList<>();
        // Queries both TV launcher and regular launcher activities, so apps of either kind are
        // offered.
        all.addAll(pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0));
        all.addAll(pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        // Sorting by label, ignoring case, happens before de-duplication, so for a package listed
        // twice the entry that sorts first is the one shown.
        Collections.sort(all, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                return String.valueOf(a.loadLabel(pm)).compareToIgnoreCase(String.valueOf(b.loadLabel(pm)));
            }
        });

        // Одно приложение может попасть в оба списка лаунчеров — оставляем первое.
        for (ResolveInfo info : all) {
            String pkg = info.activityInfo.packageName;
            if (packages.contains(pkg)) continue;
            packages.add(pkg);
            items.add(new Row(ROW_KEY, info.loadIcon(pm), String.valueOf(info.loadLabel(pm)), pkg));
        }
        // The list is empty only when neither query returned an activity; no dialog is shown then.
        if (items.isEmpty()) {
            Toast.makeText(this, R.string.no_apps, Toast.LENGTH_SHORT).show();
            return;
        }

        // Builds each row with the same child layout `getView` reads back (icon at 0, texts at 1),
        // so recycled views can be cast safely.
        ListAdapter appAdapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int p) { return items.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int pos, View cv, ViewGroup parent) {
                LinearLayout row = (LinearLayout) cv;
                if (row == null) {
                    row = new LinearLayout(MainActivity.this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(16), dp(8), dp(16), dp(8));
                    row.addView(new ImageView(MainActivity.this),
                            new LinearLayout.LayoutParams(dp(40), dp(40)));
                    LinearLayout texts = new LinearLayout(MainActivity.this);
                    texts.setOrientation(LinearLayout.VERTICAL);
                    texts.setPadding(dp(14), 0, 0, 0);
                    TextView title = new TextView(MainActivity.this);
                    title.setTextSize(16);
                    texts.addView(title);
                    TextView sub = new TextView(MainActivity.this);
                    sub.setTextSize(12);
                    sub.setTextColor(Color.parseColor("#90A4AE"));
                    texts.addView(sub);
                    row.addView(texts);
                }
                Row r = items.get(pos);
                ((ImageView) row.getChildAt(0)).setImageDrawable(r.icon);
                LinearLayout texts = (LinearLayout) row.getChildAt(1);
                ((TextView) texts.getChildAt(0)).setText(r.title);
                ((TextView) texts.getChildAt(1)).setText(r.subtitle);
                return row;
            }
        };

        // Picking an app and the neutral Clear button both write through `KeyMap.set` and then
        // refresh; dismissing the dialog changes nothing.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.choose_for, code))
                .setAdapter(appAdapter, (dlg, which) -> {
                    KeyMap.set(this, code, packages.get(which));
                    refresh();
                })
                .setNeutralButton(R.string.clear, (dlg, w) -> {
                    KeyMap.set(this, code, null);
                    refresh();
                })
                .show();
    }

    /**
     * Capture needs the accessibility service; without it, the settings screen opens instead.
     */
    private void captureKey() {
        if (!KeysAccessibilityService.isConnected()) {
            openAccessibilitySettings();
            return;
        }
        final SharedPreferences prefs = getSharedPreferences(KeysAccessibilityService.PREFS_CAPTURE, MODE_PRIVATE);
        // Sets the deadline to now plus 6000 ms and removes any earlier code, so a stale capture
        // is never reported; `apply` writes asynchronously.
        prefs.edit().putLong(KeysAccessibilityService.PREF_CAPTURE_UNTIL, System.currentTimeMillis() + CAPTURE_MS)
                .remove(KeysAccessibilityService.PREF_CAPTURE_CODE).apply();

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.capture_title)
                .setMessage(R.string.capture_msg)
                .setCancelable(true)
                .show();

        // Checks 300 ms after the deadline, so a key pressed near the end still has time to be
        // stored; cancelling the dialog does not stop this check.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // -1 is the default for a missing code; only codes above 0 count as captured.
            int got = prefs.getInt(KeysAccessibilityService.PREF_CAPTURE_CODE, -1);
            // Resets the deadline to 0 before the finishing check, so the window is closed even
            // when the screen is gone.
            prefs.edit().putLong(KeysAccessibilityService.PREF_CAPTURE_UNTIL, 0).apply();
            // A screen closed in the meantime has no window left for the dialogs.
            if (isFinishing() || isDestroyed()) return;
            dialog.dismiss();
            if (got > 0) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.capture_result, got, KeyEvent.keyCodeToString(got)))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                // Refreshes after a capture so the list shows whatever KeyMap now reports.
                refresh();
            } else {
                Toast.makeText(this, R.string.capture_none, Toast.LENGTH_SHORT).show();
            }
        }, CAPTURE_MS + 300);
    }

    private void openAccessibilitySettings() {
        try {
            // If no activity handles the settings action, the catch shows a long toast with the
            // service-off text instead.
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Toast.makeText(this, R.string.service_off, Toast.LENGTH_LONG).show();
        }
    }
}
