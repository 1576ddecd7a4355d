/*
 * Drives the passenger screen end to end under Robolectric. The booking form is reached from home,
 * and its user row opens UserViewActivity for a result. The tests then go through the add dialog's
 * field checks, the refusal of a duplicate ID, editing, choosing, deleting, and a recreate while a
 * dialog is open. The helpers reach into the dialog's and the list's rows by index. After each
 * step the test checks both the screen and what UserTable and AppPreferences hold. openPassengers
 * records the request that the chosen passenger's result is later handed back with.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.testing.AppFlow.clickOk;
import static com.jj.twbus.testing.AppFlow.clickRow;
import static com.jj.twbus.testing.AppFlow.find;
import static com.jj.twbus.testing.AppFlow.idle;
import static com.jj.twbus.testing.AppFlow.platformDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import com.jj.twbus.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class UserViewActivityTest {

  /**
   * The form's request to the passenger screen, kept so receiveResult can hand back the chosen
   * passenger with this same intent; Robolectric looks up the pending request by that intent, so a
   * different one would not reach the form.
   */
  private IntentForResult request;

  /** The form's user row opens the passengers for request 2. */
  private UserViewActivity openPassengers(OrderViewActivityUBusV2 form) {
    // Tapping row 0, the user row, makes the form start the passenger screen for a result;
    // getNextStartedActivityForResult takes that request off the queue.
    KingBusFlow.tapRow(form, 0);
    request = shadowOf(form).getNextStartedActivityForResult();
    assertEquals(2, request.requestCode);
    // The screen is built from the form's own intent, so it sees exactly what the form sent; setup
    // runs create, start and resume, and idle then lets posted work such as the add dialog run.
    UserViewActivity users = Robolectric.buildActivity(UserViewActivity.class, request.intent).setup().get();
    idle();
    return users;
  }

  private static ListView list(UserViewActivity users) {
    return users.findViewById(R.id.userListView);
  }

  /** Types into the dialog's three fields (name, national ID, mobile); null leaves one as it is. */
  private static void type(AlertDialog dialog, String... fields) {
    // Row i of the dialog's list holds field i, and the first EditText in that row is the one
    // typed into; fields must have at least three entries.
    ListView rows = dialog.findViewById(R.id.addUserDialogListView);
    for (int i = 0; i < 3; i++) {
      if (fields[i] != null) find(rows.getChildAt(i), EditText.class).setText(fields[i]);
    }
  }

  /** OK; the message the dialog shows, or null when it closed. */
  private static String ok(AlertDialog dialog) {
    dialog.findViewById(R.id.addUserDialogOK).performClick();
    idle();
    // A dismissed dialog means the input was accepted; one still showing has put its error in
    // msgView.
    if (!dialog.isShowing()) return null;
    return ((TextView) dialog.findViewById(R.id.msgView)).getText().toString();
  }

  private static String name(ListView list, int position) {
    // getChildAt counts only attached rows, which holds here because these lists are short enough
    // to be fully on screen.
    return ((TextView) list.getChildAt(position).findViewById(R.id.userNameTextView)).getText().toString();
  }

  private static String userRow(OrderViewActivityUBusV2 form) {
    ListView rows = form.findViewById(R.id.orderViewListView);
    return ((TextView) rows.getChildAt(0).findViewById(R.id.middleTextView)).getText().toString();
  }

  @Test
  public void addCheckEditChooseAndDeletePassengers() throws Exception {
    // Home, the UBus row, done on the rules shown at a first start: the booking form
    OrderViewActivityUBusV2 form = KingBusFlow.formFromHome(1);
    form.findViewById(R.id.naviRightBtn).performClick();
    UserViewActivity users = openPassengers(form);

    // none saved yet: the add dialog is open, and checks each field in turn
    AlertDialog add = platformDialog(users, "addUserDialog");
    // The checks run in field order, and each error appears only once the fields before it pass.
    // For example, "A12345678" has nine characters and gets the length error. "A123456788" has ten
    // but fails the format. "a123456789 " passes, lower case and trailing space included, so the
    // next error is the empty mobile. Likewise "09123" fails and "0912 345 678" passes.
    assertEquals(users.getString(R.string.userErrorNameEmpty), ok(add));
    type(add, "王小明", "", "");
    assertEquals(users.getString(R.string.userErrorIDEmpty), ok(add));
    type(add, null, "A12345678", null);
    assertEquals(users.getString(R.string.userErrorIDLength), ok(add));
    type(add, null, "A123456788", null);
    assertEquals(users.getString(R.string.userErrorIDFormat), ok(add));
    type(add, null, "a123456789 ", null);
    assertEquals(users.getString(R.string.userErrorMobileEmpty), ok(add));
    type(add, null, null, "09123");
    assertEquals(users.getString(R.string.userErrorMobileFormat), ok(add));
    type(add, null, null, "0912 345 678");
    assertNull(ok(add));
    // The list is refreshed from the saved passengers as soon as the dialog closes.
    assertEquals(1, list(users).getAdapter().getCount());
    assertEquals("王小明", name(list(users), 0));
    // saved as checked: spaces gone, the ID's letter a capital, the ticket number the mobile's last six digits
    UserInfo first = (UserInfo) new UserTable(users).findAll().get(0);
    assertEquals(Arrays.asList("A123456789", "0912345678", "345678"),
        Arrays.asList(first.getUserId(), first.getUserMobile(), first.getTicketNumber()));

    // the add button; an ID already saved is refused
    users.findViewById(R.id.naviRightBtn).performClick();
    add = platformDialog(users, "addUserDialog");
    type(add, "李大華", "a123456789", "0922333444");
    // The duplicate check compares normalised IDs: "a123456789" matches the saved "A123456789",
    // nothing is saved, and the dialog stays open with its fields kept, so only the ID needs
    // retyping next.
    assertEquals(users.getString(R.string.userMsgIdExistError), ok(add));
    assertEquals(1, new UserTable(users).findAll().size());
    type(add, null, "B123456780", null);
    assertNull(ok(add));
    assertEquals(2, list(users).getAdapter().getCount());

    // view and edit the second
    list(users).getChildAt(1).findViewById(R.id.userInfoBtn).performClick();
    AlertDialog view = platformDialog(users, "viewAddUserDialog");
    ListView fields = view.findViewById(R.id.addUserDialogListView);
    assertEquals("B123456780", find(fields.getChildAt(1), EditText.class).getText().toString());
    type(view, null, null, "0933444555");
    assertNull(ok(view));
    List<UserInfo> saved = new UserTable(users).findAll();
    assertEquals("0933444555", saved.get(1).getUserMobile());
    // Editing the mobile recomputes the ticket number: 0933444555 gives 444555.
    assertEquals("444555", saved.get(1).getTicketNumber());

    // tap to choose: the form's user row shows the passenger
    clickRow(list(users), 1);
    assertTrue(users.isFinishing());
    shadowOf(form).receiveResult(request.intent, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
    idle();
    assertEquals("李大華", userRow(form));

    // the default is marked (its icon tinted) when the screen opens again
    users = openPassengers(form);
    // selectedPosition is read by reflection from the adapter; 1 is the passenger chosen above.
    assertEquals(1, (int) ReflectionHelpers.getField(list(users).getAdapter(), "selectedPosition"));

    // a long press asks first; deleting a passenger above the default keeps the default marked
    longPress(list(users), 0);
    clickOk(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(1, new UserTable(users).findAll().size());
    assertEquals(1, list(users).getAdapter().getCount());
    // Removing row 0 shifts the default from position 1 to 0, so the mark follows the passenger,
    // not the position.
    assertEquals(0, (int) ReflectionHelpers.getField(list(users).getAdapter(), "selectedPosition"));
    // deleting the default clears it
    longPress(list(users), 0);
    clickOk(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(new UserTable(users).findAll().isEmpty());
    // After deleting the default, DEFAULT_USER reads -1, which is distinct from the 0 the call
    // returns when the key is missing.
    assertEquals(-1, AppPreferences.getPreferences(users).getLong("DEFAULT_USER", 0));
  }

  @Test
  public void aPassengerOpenWhenTheScreenTurnsClosesAndOpensAgain() {
    KingBusFlow.savePassenger("A123456789", "345678");
    // Built without an intent, as when the screen is opened directly rather than from the form.
    ActivityController<UserViewActivity> users = Robolectric.buildActivity(UserViewActivity.class).setup();
    idle();
    list(users.get()).getChildAt(0).findViewById(R.id.userInfoBtn).performClick();
    platformDialog(users.get(), "viewAddUserDialog");
    users.recreate(); // without the passenger and the list to tell, the dialog closes
    idle();
    // Neither the fragment nor its tag survives the recreate.
    assertNull(users.get().getFragmentManager().findFragmentByTag("viewAddUserDialog"));

    // After the recreate, the rebuilt list still opens and edits the stored passenger.
    list(users.get()).getChildAt(0).findViewById(R.id.userInfoBtn).performClick();
    AlertDialog view = platformDialog(users.get(), "viewAddUserDialog");
    type(view, null, null, "0933444555");
    assertNull(ok(view));
    assertEquals("0933444555", ((UserInfo) new UserTable(users.get()).findAll().get(0)).getUserMobile());
  }

  private static void longPress(ListView list, int position) {
    // The listener is called directly, with the row view and the position passed both as position
    // and as id; idle then lets the confirm dialog show.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    idle();
  }
}
