/*
 * Stand-in for the key code names that Android's native input library gives KeyEvent.keyCodeToString
 * and that Robolectric lacks: it names a code after the KeyEvent.KEYCODE_ constant that holds it.
 * Registered for every run through shadows= in robolectric.properties.
 */
package host;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@Implements(KeyEvent.class)
public class ShadowKeyCodeNames extends ShadowKeyEvent {

    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) throws IllegalAccessException {
        for (Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class
                    && Modifier.isStatic(field.getModifiers()) && field.getInt(null) == keyCode) {
                // keyCodeToString puts the KEYCODE_ prefix back.
                return field.getName().substring("KEYCODE_".length());
            }
        }
        return null;
    }
}
