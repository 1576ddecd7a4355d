package app.fenrafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import com.jj.twbus.R;
import com.jj.twbus.activity.UserViewActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding a passenger: the dialog names the first field that fails its check, and saves only a valid, new passenger. */
@RunWith(RobolectricTestRunner.class)
public class AddUserDialogTest {

  private UserViewActivity screen;

  private AddUserDialog dialog() {
    shadowOf(Looper.getMainLooper()).idle();
    return (AddUserDialog) screen.getFragmentManager().findFragmentByTag("addUserDialog");
  }

  /** Types the three rows (name, ID, mobile), presses OK and gives the message shown, or null once the dialog closed. */
  private String enter(String name, String id, String mobile) {
    AddUserDialog fragment = dialog();
    ListView rows = fragment.listView;
    String[] texts = {name, id, mobile};
    for (int i = 0; i < 3; i++) {
      View row = rows.getChildAt(i);
      if (row == null) row = rows.getAdapter().getView(i, null, rows);
      ((EditText) row.findViewById(R.id.addUserDialogEditText)).setText(texts[i]);
    }
    Dialog window = fragment.getDialog();
    window.findViewById(R.id.addUserDialogOK).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return window.isShowing() ? ((TextView) window.findViewById(R.id.msgView)).getText().toString() : null;
  }

  @Test
  public void eachFieldIsCheckedInTurnAndAnIdIsSavedOnce() {
    // with no saved passenger the screen opens the add dialog itself
    screen = Robolectric.buildActivity(UserViewActivity.class).setup().get();
    assertEquals(screen.getString(R.string.userErrorNameEmpty), enter("", "", ""));
    assertEquals(screen.getString(R.string.userErrorIDEmpty), enter("王小明", "", ""));
    assertEquals(screen.getString(R.string.userErrorIDLength), enter("王小明", "A12345678", ""));
    assertEquals(screen.getString(R.string.userErrorIDFormat), enter("王小明", "A123456788", ""));
    assertEquals(screen.getString(R.string.userErrorMobileEmpty), enter("王小明", "A123456789", ""));
    assertEquals(screen.getString(R.string.userErrorMobileFormat), enter("王小明", "A123456789", "0912 3456"));

    assertNull(enter("王小明", "a123456789 ", "0912 345 678"));
    List<UserInfo> saved = new UserTable(screen).findAll();
    assertEquals(1, saved.size());
    assertEquals("A123456789", saved.get(0).getUserId());
    assertEquals("0912345678", saved.get(0).getUserMobile());
    assertEquals("345678", saved.get(0).getTicketNumber());
    assertEquals(1, ((ListView) screen.findViewById(R.id.userListView)).getAdapter().getCount());

    // the add button: the same ID, typed another way, is not saved twice
    screen.findViewById(R.id.naviRightBtn).performClick();
    assertEquals(screen.getString(R.string.userMsgIdExistError), enter("王大明", "A123456789", "0987654321"));
    assertEquals(1, new UserTable(screen).findAll().size());
  }
}
