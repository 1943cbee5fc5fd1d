/*
 * Passes every popup menu item click to the activity's onPopupMenuItemSelected, then returns false
 * as unhandled.
 */
package com.ixnolor.pingtrace;

import android.view.MenuItem;
import android.widget.PopupMenu;

class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
  final ActivityMain activity;
  
  PopupMenuItemListener(ActivityMain activity) {
    this.activity = activity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    activity.onPopupMenuItemSelected(item);
    return false;
  }
  
}
