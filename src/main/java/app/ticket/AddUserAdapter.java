/*
 * Backs a three-row list of editable user fields (name at position 0, ID at 1, mobile at 2) for
 * adding or editing a user. The values list is the shared state. A constructor seeds it either
 * from a UserInfo or with empty strings. getView builds each row's EditText from it, and the
 * TextWatcher from addValidation writes each edit back to the same index, so callers can read the
 * typed text from the public field. The mode chosen at construction decides the row style: in add
 * mode rows show hints and a hidden label, and in other modes rows start unfocusable and take
 * their text from the user.
 */
package app.ticket;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import app.animation.AnimationFactory;
import app.bus.ticket.UserInfo;
import app.fenrafen.ui.AddUserDialog.AddUserMode;
import com.jj.twbus.R;

import java.util.ArrayList;

public class AddUserAdapter extends BaseAdapter {
    /**
     * Holds three entries indexed by row position; getCount reports its size, and getView fills
     * only positions 0 to 2.
     */
    public ArrayList values;
    /**
     * Set only by the three-argument constructor; the non-add branch of getView and setupLabel
     * both read it.
     */
    public UserInfo userInfo;
    public AddUserMode mode;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Overwritten by every getView call, so the view inflated in the constructors is never
     * returned.
     */
    private View currentView;

    public AddUserAdapter(Context context, UserInfo user, AddUserMode mode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.currentView = inflater.inflate(R.layout.fragment_add_view_list_view_row, null);

        this.userInfo = user;
        this.mode = mode;

        // Seeded in the same order as the row positions: name, ID, mobile.
        this.values = new ArrayList();
        this.values.add(userInfo.getUserName());
        this.values.add(userInfo.getUserId());
        this.values.add(userInfo.getUserMobile());
    }

    public AddUserAdapter(Context context, AddUserMode mode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.currentView = inflater.inflate(R.layout.fragment_add_view_list_view_row, null);

        this.mode = mode;

        this.values = new ArrayList();
        // Empty strings mark each field as unset, which getView turns into a hint and a hidden
        // label in add mode.
        this.values.add("");
        this.values.add("");
        this.values.add("");
    }

    @Override
    public int getCount() {
        return this.values.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A new row is inflated on every call and the row argument is not used, so each returned
        // view carries its own watcher and listeners.
        currentView = inflater.inflate(R.layout.fragment_add_view_list_view_row, null);
        EditText editText;
        TextView label;

        // Add mode: the label starts invisible and is shown only when the field already has text,
        // so an empty field shows just its hint.
        if (mode == AddUserMode.AddUserAddNewMode) {
            switch (position) {
                case 0:
                    editText = currentView.findViewById(R.id.addUserDialogEditText);
                    styleEditText(editText);

                    label = currentView.findViewById(R.id.addUserTextView);
                    styleLabel(label);
                    label.setVisibility(View.INVISIBLE);
                    label.setText(R.string.userViewName);

                    // An entry of "" (the seeded state) selects the hint; any other text, such as
                    // one stored by the watcher before the row was rebuilt, is put back into the
                    // field with the label shown.
                    if (values.get(0).equals("")) {
                        editText.setHint(R.string.userViewNameHint);
                    } else {
                        editText.setText(this.values.get(0).toString());
                        label.setVisibility(View.VISIBLE);
                    }

                    addValidation(editText, label, 0);
                    break;
                case 1:
                    editText = currentView.findViewById(R.id.addUserDialogEditText);
                    styleEditText(editText);

                    label = currentView.findViewById(R.id.addUserTextView);
                    styleLabel(label);
                    label.setVisibility(View.INVISIBLE);
                    label.setText(R.string.userViewID);

                    if (values.get(1).equals("")) {
                        editText.setHint(R.string.userViewIDHint);
                    } else {
                        editText.setText(this.values.get(1).toString());
                        label.setVisibility(View.VISIBLE);
                    }

                    addValidation(editText, label, 1);
                    break;
                case 2:
                    editText = currentView.findViewById(R.id.addUserDialogEditText);
                    styleEditText(editText);

                    label = currentView.findViewById(R.id.addUserTextView);
                    styleLabel(label);
                    label.setVisibility(View.INVISIBLE);
                    label.setText(R.string.userViewMobile);

                    if (values.get(2).equals("")) {
                        editText.setHint(R.string.userViewMobileHint);
                    } else {
                        editText.setText(this.values.get(2).toString());
                        label.setVisibility(View.VISIBLE);
                    }

                    addValidation(editText, label, 2);
                    // Set after the watcher is attached, so the mobile row opens a phone keypad;
                    // only position 2 gets this input type.
                    editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
                    break;
            }
        } else {
            // Other modes read userInfo here, so they need the three-argument constructor.
            switch (position) {
                case 0:
                    editText = currentView.findViewById(R.id.addUserDialogEditText);
                    editText.setHint(R.string.userViewNameHint);
                    // Either side of the conditional yields the text of the values entry, which
                    // starts as the user's name and then follows edits.
                    editText.setText(values.get(0).equals(this.userInfo.getUserName()) ? this.userInfo.getUserName() : values.get(0).toString());
                    setupEditText(editText);

                    label = currentView.findViewById(R.id.addUserTextView);
                    // setupLabel decides visibility from the user's mobile alone, so the name, ID
                    // and mobile labels are shown or hidden together.
                    setupLabel(label);
                    label.setText(R.string.userViewName);

                    addValidation(editText, label, 0);
                    break;
                case 1: // userId
                    editText = currentView.findViewById(R.id.addUserDialogEditText);
                    editText.setHint(R.string.userViewIDHint);
                    editText.setText(values.get(1).equals(this.userInfo.getUserId()) ? this.userInfo.getUserId() : values.get(1).toString());
                    setupEditText(editText);

                    label = currentView.findViewById(R.id.addUserTextView);
                    setupLabel(label);
                    label.setText(R.string.userViewID);

                    addValidation(editText, label, 1);
                    break;
                case 2: // mobile
                    editText = currentView.findViewById(R.id.addUserDialogEditText);
                    editText.setHint(R.string.userViewMobileHint);
                    editText.setText(values.get(2).equals(this.userInfo.getUserMobile()) ? this.userInfo.getUserMobile() : values.get(2).toString());
                    setupEditText(editText);

                    label = currentView.findViewById(R.id.addUserTextView);
                    setupLabel(label);
                    label.setText(R.string.userViewMobile);

                    addValidation(editText, label, 2);
                    editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
                    break;
            }
        }
        return currentView;
    }

    private void styleEditText(EditText editText) {
        editText.setHintTextColor(Color.GRAY);
        editText.setTextSize(16);
        editText.setTextColor(Color.parseColor("#996633"));
        editText.setGravity(Gravity.CENTER);
    }

    /**
     * Attaches a watcher that animates the row's label when a character is typed or removed at the
     * start, and copies every change into values at the row's position.
     */
    private void addValidation(final EditText editText, final TextView label, final int position) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Matches one character removed at index 0 with nothing inserted; for example,
                // backspacing the only character of "A" gives start 0, count 1, after 0.
                if (start == 0 && count == 1 && after == 0) {
                    label.setVisibility(View.VISIBLE);
                    label.startAnimation(AnimationFactory.getDeleteAnimation());
                }
                // Matches one character inserted at index 0 with nothing replaced, as when typing
                // into an empty field: start 0, count 0, after 1.
                if (start == 0 && count == 0 && after == 1) {
                    label.setVisibility(View.VISIBLE);
                    label.startAnimation(AnimationFactory.getInsertAnimation());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newText = editable.toString();
                // Positions other than 0 to 2 leave values unchanged; writing back is what lets a
                // rebuilt row show the typed text again.
                switch (position) {
                    case 0:
                        values.set(0, newText);
                        break;
                    case 1:
                        values.set(1, newText);
                        break;
                    case 2:
                        values.set(2, newText);
                        break;
                }
            }
        });
    }

    private void styleLabel(TextView label) {
        label.setTextColor(Color.parseColor("#4872ae"));
        label.setSingleLine();
        label.setTextSize(14);
    }

    /**
     * Rows start unfocusable, so they neither take focus nor open the keyboard by themselves. A
     * tap makes the field focusable, focuses it and asks for the soft keyboard.
     */
    private void setupEditText(final EditText editText) {
        styleEditText(editText);
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                // The keyboard is requested through the input method service of the context given
                // to the constructor.
                InputMethodManager imm = (InputMethodManager) AddUserAdapter.this.getContext(AddUserAdapter.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void setupLabel(TextView label) {
        styleLabel(label);
        // A mobile of length 0 hides the label, and any longer mobile shows it.
        label.setVisibility(userInfo.getUserMobile().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Static accessor for the stored context, used by the click listener in setupEditText.
     */
    static Context getContext(AddUserAdapter addUserAdapter) {
        return addUserAdapter.context;
    }

}
