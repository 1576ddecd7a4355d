/*
 * Declares one callback that receives a raw, untyped List of users.
 */
package callback;

import java.util.List;

/** Gets the stored users again after AddUserDialog inserted or updated one. */
public interface AddUserCallback {
  void onUsersUpdated(List users);
}
