/*
 * Accumulates a live picture of Linux input events passed in one at a time as type, code and
 * value. A scancode event is stored and attached to the next key event. Pressed keys and non-zero
 * absolute axes are kept in insertion order. After each key or axis event the number of distinct
 * simultaneous inputs is recomputed. The peak count and a flag for a direction held together with
 * a face button build up across calls, and summary renders all of it as text.
 */
package com.talvetor.keys;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class InputTraceState {
    // Linux input event types and codes
    static final int EV_KEY = 1;
    static final int EV_ABS = 3;
    private static final int EV_MSC = 4;
    private static final int MSC_SCAN = 4;
    static final int ABS_HAT0X = 16;
    static final int ABS_HAT0Y = 17;
    private static final int KEY_ENTER = 28;
    static final int KEY_UP = 103;
    static final int KEY_LEFT = 105;
    static final int KEY_RIGHT = 106;
    static final int KEY_DOWN = 108;
    static final int KEY_VOLUMEDOWN = 114;
    static final int KEY_VOLUMEUP = 115;
    static final int BTN_A = 304;
    static final int BTN_B = 305;
    static final int BTN_X = 307;
    static final int BTN_Y = 308;
    static final int BTN_SELECT = 314;
    static final int BTN_START = 315;
    static final int KEY_OK = 352;

    /**
     * Scancode from the latest MSC_SCAN event; zero means none is pending.
     */
    private int usage;
    /**
     * Highest simultaneous count seen; this class only raises it and never resets it.
     */
    int maxSimultaneous;
    private int simultaneous;
    /**
     * Becomes true once a direction and a button from BTN_A through BTN_Y were active together;
     * nothing in this class clears it.
     */
    boolean directionAndAttack;
    /**
     * Keyed by "code:scancode", so a release removes the entry only when it carries the same
     * scancode as the press; the values are the display labels.
     */
    private final Map<String, String> held = new LinkedHashMap<>();
    private final Map<Integer, Integer> axes = new LinkedHashMap<>();

    void event(int type, int code, int value) {
        if (type == EV_MSC && code == MSC_SCAN) {
            usage = value;
            // A scancode event changes no held state, so the counts are not recomputed.
            return;
        } else if (type == EV_KEY) {
            String id = code + ":" + usage;
            if (value == 0) {
                held.remove(id);
            } else if (value != 2) {
                // An auto-repeat (value 2) comes without a scancode; its key is already held.
                String label = keyName(code);
                // With scancode 255 pending, pressing BTN_A stores id "304:255" with label "A
                // [ff]".
                if (usage != 0) {
                    label += " [" + Integer.toHexString(usage) + "]";
                }
                held.put(id, label);
            }
            // Cleared after every key event so that a scancode attaches only to the key event
            // right after it.
            usage = 0;
        } else if (type == EV_ABS) {
            if (value == 0) {
                axes.remove(code);
            } else {
                axes.put(code, value);
            }
        }
        // Hat axes and arrow keys share one set, so a hat pushed left while KEY_LEFT is held
        // counts once. Example: hat X at -1, hat Y at 1 and A held give {LEFT, DOWN} plus one
        // button, so simultaneous is 3.
        Set<Integer> direction = new HashSet<>();
        if (axes.containsKey(ABS_HAT0X)) {
            direction.add(axes.get(ABS_HAT0X) < 0 ? KEY_LEFT : KEY_RIGHT);
        }
        if (axes.containsKey(ABS_HAT0Y)) {
            direction.add(axes.get(ABS_HAT0Y) < 0 ? KEY_UP : KEY_DOWN);
        }
        int buttons = 0;
        boolean activeAttack = false;
        for (String id : held.keySet()) {
            int heldCode = Integer.parseInt(id.substring(0, id.indexOf(':')));
            if (heldCode >= BTN_A && heldCode <= BTN_Y) activeAttack = true;
            if (heldCode == KEY_UP || heldCode == KEY_DOWN || heldCode == KEY_LEFT || heldCode == KEY_RIGHT) {
                direction.add(heldCode);
            } else {
                buttons++;
            }
        }
        simultaneous = buttons + direction.size();
        maxSimultaneous = Math.max(maxSimultaneous, simultaneous);
        if (!direction.isEmpty() && activeAttack) directionAndAttack = true;
    }

    String summary() {
        StringBuilder text = new StringBuilder("Сейчас одновременно: ").append(simultaneous).append('\n');
        // A placeholder when nothing is active, and a fixed label when only axes are active.
        text.append(held.isEmpty() ? (axes.isEmpty() ? "—" : "Крестовина") : String.join(" + ", held.values()));
        for (Map.Entry<Integer, Integer> axis : axes.entrySet()) {
            // One line per active axis, showing only its sign and not its magnitude.
            text.append('\n').append(axis.getKey() == ABS_HAT0X ? "HAT X" : axis.getKey() == ABS_HAT0Y ? "HAT Y" : "ABS " + axis.getKey())
                    .append(axis.getValue() < 0 ? " −" : " +");
        }
        return text.append("\nМакс. одновременно: ").append(maxSimultaneous)
                .append(directionAndAttack ? "\nНаправление + удар: БЫЛО" : "").toString();
    }

    /**
     * Enter and KEY_OK share a label, and unknown codes fall back to "KEY <code>".
     */
    static String keyName(int code) {
        switch (code) {
            case KEY_UP:
                return "↑";
            case KEY_DOWN:
                return "↓";
            case KEY_LEFT:
                return "←";
            case KEY_RIGHT:
                return "→";
            case KEY_ENTER:
            case KEY_OK:
                return "OK";
            case BTN_A:
                return "A";
            case BTN_B:
                return "B";
            case BTN_X:
                return "X";
            case BTN_Y:
                return "Y";
            case KEY_VOLUMEDOWN:
                return "Громкость −";
            case KEY_VOLUMEUP:
                return "Громкость +";
            case BTN_SELECT:
                return "Select";
            case BTN_START:
                return "Start";
            default:
                return "KEY " + code;
        }
    }
}
