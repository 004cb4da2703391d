package com.talvetor.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The activity that the launcher entry of the manifest opens, set up and resumed. */
    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), entry.activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Each row as the list shows it: title, then subtitle when there is one. */
    static List<String> rows(MainActivity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            if (row instanceof ViewGroup) {
                ViewGroup texts = (ViewGroup) ((ViewGroup) row).getChildAt(1);
                text.append(((TextView) texts.getChildAt(0)).getText());
                TextView sub = (TextView) texts.getChildAt(1);
                if (sub.getVisibility() == View.VISIBLE) text.append(" | ").append(sub.getText());
            } else {
                text.append("[picture] ").append(row.getContentDescription());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    static ListView list(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) root.getChildAt(1);
    }

    @Test
    public void launcherOpensSettingsWithServiceOffAndAllRows() {
        MainActivity activity = launch();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup texts = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        assertEquals("Кнопки пульта", ((TextView) texts.getChildAt(0)).getText().toString());
        TextView status = (TextView) texts.getChildAt(1);
        assertTrue(status.getText().toString().startsWith("Служба выключена"));
        assertEquals(0xFFEF9A9A, status.getCurrentTextColor());

        List<String> rows = rows(activity);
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
}
