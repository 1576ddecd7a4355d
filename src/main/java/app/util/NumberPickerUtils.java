/*
 * Recolours a NumberPicker's wheel text and its editable text by reaching its private selector
 * paint through reflection.
 */
package app.util;

import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public abstract class NumberPickerUtils {
    public static boolean setSelectorColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // Stops at the first EditText child that can be recoloured and returns true
                    // after invalidating to redraw. If the private field is missing or unreadable,
                    // the exception is swallowed and the loop moves on, giving false when no child
                    // succeeds.
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return false;
    }
}
