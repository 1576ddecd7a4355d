/*
 * Builds two NumberPicker wheels in code and keeps the right wheel's contents following the left
 * wheel's value when the data is linked. Callers set the focus indexes first, then pass the lists
 * to setStations or setData, which fill both wheels. setOptions sets wrapping, and getFocusIndexes
 * reads the chosen pair back. Each pair of differently named methods are aliases.
 */
package app.booking.ui;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Two linked wheels filling the given container: the left wheel lists the from stations (or the
 * areas), the right one the to stations (or the stations) of the left wheel's current item.
 * StationPickerDialog calls it by the from/to names, UBusStationDialog by the area/station names.
 */
public class StationPicker {
    /** Text size of both wheels in sp, applied once the container is laid out. */
    public int textSize;

    private final NumberPicker leftWheel;
    private final NumberPicker rightWheel;
    private ArrayList leftItems;
    private ArrayList rightItems;
    private boolean linked;
    private int leftFocus, rightFocus;
    private boolean leftCyclic, rightCyclic;

    public StationPicker(View view) {
        // Anything already in the container is removed; each wheel gets LinearLayout params with
        // width 0 and weight 1, which splits the width equally.
        ViewGroup container = (ViewGroup) view;
        container.removeAllViews();
        leftWheel = new NumberPicker(view.getContext());
        rightWheel = new NumberPicker(view.getContext());
        for (NumberPicker wheel : new NumberPicker[]{leftWheel, rightWheel}) {
            // Blocks the wheel's inner text field from taking focus, so touching a wheel does not
            // open the soft keyboard.
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            container.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        leftWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each left change refills the right wheel at index 0, then applies the right wrap
                // setting again after the refill.
                fillWheel(rightWheel, rightItemsOf(newVal), 0);
                rightWheel.setWrapSelectorWheel(rightCyclic);
            }
        });
        // Runs after the current message, so a textSize set right after construction still takes
        // effect; setTextSize needs API 29, and 0 keeps the default size.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (textSize > 0 && Build.VERSION.SDK_INT >= 29) {
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                            leftWheel.getResources().getDisplayMetrics());
                    leftWheel.setTextSize(px);
                    rightWheel.setTextSize(px);
                }
            }
        });
    }

    /**
     * Read only by the next setStations call; fillWheel clamps an index that is out of range.
     */
    public void setFromFocusIndex(int index) {
        leftFocus = index;
    }

    public void setToFocusIndex(int index) {
        rightFocus = index;
    }

    public void setAreaFocus(int index) {
        setFromFocusIndex(index);
    }

    public void setStationFocus(int index) {
        setToFocusIndex(index);
    }

    /**
     * right holds one list per left item when linked, else one list for every left item. A third
     * level is not shown.
     */
    public void setStations(ArrayList left, ArrayList right, ArrayList third, boolean linked) {
        leftItems = left;
        rightItems = right;
        this.linked = linked;
        fillWheel(leftWheel, leftItems, leftFocus);
        // With linked data the wheel shows right.get(leftValue); for example, left [A, B], right
        // [[a1, a2], [b1]] and left focus 1 show only b1. right needs an entry for every left
        // index.
        fillWheel(rightWheel, rightItemsOf(leftWheel.getValue()), rightFocus);
    }

    public void setData(ArrayList areas, ArrayList stations, ArrayList third, boolean linked) {
        setStations(areas, stations, third, linked);
    }

    /** Whether each wheel wraps around. */
    public void setOptions(boolean leftCyclic, boolean rightCyclic) {
        this.leftCyclic = leftCyclic;
        this.rightCyclic = rightCyclic;
        leftWheel.setWrapSelectorWheel(leftCyclic);
        rightWheel.setWrapSelectorWheel(rightCyclic);
    }

    public void configure(boolean leftCyclic, boolean rightCyclic) {
        setOptions(leftCyclic, rightCyclic);
    }

    /** {left index, right index}. */
    public int[] getFocusIndexes() {
        return new int[]{leftWheel.getValue(), rightWheel.getValue()};
    }

    public int[] getSelection() {
        return getFocusIndexes();
    }

    private List rightItemsOf(int leftIndex) {
        if (rightItems == null || !linked) {
            return rightItems;
        }
        return (List) rightItems.get(leftIndex);
    }

    private static void fillWheel(NumberPicker wheel, List items, int focus) {
        // A null or empty list becomes one blank entry, because the wheel needs at least one
        // value; getFocusIndexes then reports 0.
        String[] names = new String[items == null || items.isEmpty() ? 1 : items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items == null || items.isEmpty() ? "" : String.valueOf(items.get(i));
        }
        // Displayed values are cleared before the range changes, so the old array never mismatches
        // the new max; for example, focus 5 over three names lands on 2.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setValue(Math.max(0, Math.min(focus, names.length - 1)));
    }
}
