/*
 * Lays out the dialog in code from the builder and keeps its launch count and finished flag in
 * private shared preferences, so both last across app runs. The constructor copies the title and
 * button texts once. The listeners and the threshold are read from the builder only when a button
 * is clicked or show() runs, so setting them after build() still takes effect. show() overrides
 * android.app.Dialog.show, which always displays the window; here a finished flag or a count below
 * the threshold makes it return without showing anything.
 */
package rating;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Stand-in for the rating dialog library, which no registry serves. Written from its one caller,
 * HomeActivity: a dialog with a title, five stars and never / later / submit buttons, calling the
 * builder's listeners (submit is enabled once a star is picked; there is no comment step, so
 * commentSkipped is always true).
 *
 * show() counts the launches and really shows the dialog only from the threshold-th one on
 * (threshold 1 when none is set). "Later" starts the count again; "never" and a submitted rating
 * stop it for good.
 */
public class RatingDialog extends Dialog {
    private static final String PREFERENCES = "rating.RatingDialog";
    private static final String LAUNCH_COUNT = "LAUNCH_COUNT";
    private static final String FINISHED = "FINISHED";

    private final RatingDialogBuilder builder;
    private final SharedPreferences preferences;
    private final RatingBar ratingBar;
    private final Button submitButton;

    private RatingDialog(final RatingDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(builder.title);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button neverButton = new Button(context);
        neverButton.setText(builder.neverText);
        Button laterButton = new Button(context);
        laterButton.setText(builder.laterText);
        submitButton = new Button(context);
        submitButton.setText(android.R.string.ok);
        submitButton.setEnabled(false);
        buttons.addView(neverButton);
        buttons.addView(laterButton);
        buttons.addView(submitButton);
        layout.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                submitButton.setEnabled(rating > 0);
                if (builder.ratingChangedListener != null) {
                    builder.ratingChangedListener.onRatingChanged(rating, true);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putBoolean(FINISHED, true).apply();
                if (builder.submitListener != null) {
                    builder.submitListener.onSubmit(RatingDialog.this, ratingBar.getRating(), true);
                } else {
                    dismiss();
                }
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putInt(LAUNCH_COUNT, 0).apply();
                if (builder.laterListener != null) {
                    builder.laterListener.onLater(RatingDialog.this, ratingBar.getRating(), true);
                } else {
                    dismiss();
                }
            }
        });
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putBoolean(FINISHED, true).apply();
                // The never button dismisses before its listener runs, whatever that listener
                // does. Submit and later dismiss only when no listener is set, and otherwise leave
                // dismissing to the listener.
                dismiss();
                if (builder.neverAskListener != null) {
                    builder.neverAskListener.onNeverAsk(builder.neverText);
                }
            }
        });
    }

    /** Counts this launch; shows the dialog once the count reaches the threshold. */
    @Override
    public void show() {
        if (preferences.getBoolean(FINISHED, false)) {
            return;
        }
        int launches = preferences.getInt(LAUNCH_COUNT, 0) + 1;
        preferences.edit().putInt(LAUNCH_COUNT, launches).apply();
        if (launches >= builder.threshold) {
            super.show();
        }
    }

    public static class RatingDialogBuilder {
        private final Context context;
        private int threshold = 1;
        private String title;
        private String laterText = "Later";
        private String neverText = "Never";
        private RatingSubmitListener submitListener;
        private RatingLaterListener laterListener;
        private RatingChangedListener ratingChangedListener;
        private NeverAskListener neverAskListener;

        public interface RatingSubmitListener {
            void onSubmit(RatingDialog dialog, float rating, boolean commentSkipped);
        }

        public interface RatingLaterListener {
            void onLater(RatingDialog dialog, float rating, boolean commentSkipped);
        }

        public interface RatingChangedListener {
            void onRatingChanged(float rating, boolean commentSkipped);
        }

        public interface NeverAskListener {
            /** Gets the text of the never button. */
            void onNeverAsk(String neverText);
        }

        public RatingDialogBuilder(Context context) {
            this.context = context;
        }

        /** The launch count at which the dialog shows. */
        public RatingDialogBuilder setThreshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public RatingDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public RatingDialogBuilder setLaterText(String laterText) {
            this.laterText = laterText;
            return this;
        }

        public RatingDialogBuilder setNeverText(String neverText) {
            this.neverText = neverText;
            return this;
        }

        public RatingDialogBuilder setOnSubmitListener(RatingSubmitListener listener) {
            this.submitListener = listener;
            return this;
        }

        public RatingDialogBuilder setOnLaterListener(RatingLaterListener listener) {
            this.laterListener = listener;
            return this;
        }

        public RatingDialogBuilder setOnRatingChangedListener(RatingChangedListener listener) {
            this.ratingChangedListener = listener;
            return this;
        }

        public RatingDialogBuilder setOnNeverAskListener(NeverAskListener listener) {
            this.neverAskListener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
