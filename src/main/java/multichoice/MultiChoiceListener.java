/*
 * A narrower set of callbacks that ModeForwarder calls in step with the action mode's life:
 * create, then prepare, then row check changes and item clicks, and destroy last.
 */
package multichoice;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Action-mode callbacks of a MultiChoiceListFragment, without the positions, ids and menus the
 * list fragments do not use.
 */
public interface MultiChoiceListener {

    void onCreateActionMode(ActionMode mode);

    void onPrepareActionMode(Menu menu);

    void onItemCheckedStateChanged(ActionMode mode, boolean checked);

    void onActionItemClicked(ActionMode mode, MenuItem item);

    void onDestroyActionMode();
}
