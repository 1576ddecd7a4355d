/*
 * Mirrors the AdapterView item-click signature, so a list listener can forward its four arguments
 * unchanged.
 */
package callback;

import android.view.View;
import android.widget.AdapterView;

/** A row tap in a round-trip tab list, passed on from the list's own click listener. */
public interface ItemClickHandler {
  void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
