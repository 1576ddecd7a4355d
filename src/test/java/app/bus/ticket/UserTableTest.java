/*
 * Exercises UserTable's whole passenger lifecycle on the Robolectric application: insert two
 * passengers, read them back through a second UserTable, look them up by row id and by ID, edit
 * one, then delete it. The second instance sees the rows the first wrote, so the stored data
 * belongs to the context, not to one UserTable object.
 */
package app.bus.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved passengers, as the add dialog, the passenger list and the order forms use them. */
@RunWith(RobolectricTestRunner.class)
public class UserTableTest {

  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Builds a passenger whose ticket number is the mobile's last six characters, e.g. 0912345678
   * gives 345678; a mobile shorter than six characters makes substring throw.
   */
  static UserInfo user(String name, String id, String mobile) {
    UserInfo user = new UserInfo();
    user.setUserName(name);
    user.setUserId(id);
    user.setUserMobile(mobile);
    user.setTicketNumber(mobile.substring(mobile.length() - 6));
    user.setUserMail("");
    return user;
  }

  @Test
  public void passengersAreAddedFoundByRowOrIdEditedAndDeleted() {
    UserTable store = new UserTable(app);
    UserInfo wang = store.insert(user("王小明", "a123456789", "0912345678"));
    UserInfo lin = store.insert(user("林小華", "W123456789", "0987654321"));

    // a new store (each screen opens its own) reads the same rows, in the order added
    List<UserInfo> all = new UserTable(app).findAll();
    assertEquals(2, all.size());
    assertEquals("王小明", all.get(0).getUserName());
    // The ID was inserted with a lowercase first letter and is read back in upper case.
    assertEquals("A123456789", all.get(0).getUserId());
    assertEquals("345678", all.get(0).getTicketNumber());
    assertEquals(lin.getRowId(), all.get(1).getRowId());

    assertEquals("0987654321", store.findById(lin.getRowId()).getUserMobile());
    // An unknown row id gives null rather than an exception.
    assertNull(store.findById(99));
    // Lookup by ID ignores the letter's case, since the lowercase query finds the row read back in
    // upper case; a miss gives -1, not null.
    assertEquals(wang.getRowId(), store.findRowIdByUserId("a123456789"));
    assertEquals(-1, store.findRowIdByUserId("A223456781"));

    UserInfo edited = user("王大明", "A223456781", "0911222333");
    // update finds the row by the row id copied here, so the row keeps its id while its name, ID
    // and mobile change.
    edited.setRowId(wang.getRowId());
    assertTrue(store.update(edited));
    assertEquals("王大明", store.findById(wang.getRowId()).getUserName());
    // After the edit the new ID resolves to the same row and the old one no longer resolves.
    assertEquals(wang.getRowId(), store.findRowIdByUserId("A223456781"));
    assertEquals(-1, store.findRowIdByUserId("A123456789"));

    assertTrue(store.deleteById(wang.getRowId()));
    // A second delete of the same row returns false, so deleteById reports whether a row was
    // actually removed.
    assertFalse(store.deleteById(wang.getRowId()));
    assertEquals(1, store.findAll().size());
    assertEquals("林小華", ((UserInfo) store.findAll().get(0)).getUserName());
  }
}
