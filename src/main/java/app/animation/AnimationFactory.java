/*
 * Builds 250 ms label animations that combine a vertical slide with a fade; every call returns a
 * new AnimationSet, so one is never shared between views.
 */
package app.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * Animations for the floating label of an input row: it rises in when typing starts in an empty
 * field and sinks out when the field is cleared. Each call gives a new animation that keeps its
 * end state.
 */
public abstract class AnimationFactory {
    private static final long DURATION_MILLIS = 250;

    /** The label sinks half its height and fades out. */
    public static Animation getDeleteAnimation() {
        return labelAnimation(0f, 0.5f, 1f, 0f);
    }

    /** The label rises from half its height below and fades in. */
    public static Animation getInsertAnimation() {
        return labelAnimation(0.5f, 0f, 0f, 1f);
    }

    private static Animation labelAnimation(float fromY, float toY, float fromAlpha, float toAlpha) {
        AnimationSet set = new AnimationSet(true);
        // Y offsets are fractions of the label's own height and X stays at 0; for example, delete
        // moves from 0 to 0.5 of the height while alpha goes from 1 to 0.
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY));
        set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
        set.setDuration(DURATION_MILLIS);
        // Without fill-after, a deleted label would reappear at full opacity when the animation
        // ends.
        set.setFillAfter(true);
        return set;
    }
}
