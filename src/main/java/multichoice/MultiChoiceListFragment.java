/*
 * Adds long-press multi-selection to a ListFragment by switching the list's choice mode only when
 * needed. The long-click handler makes the list modal and installs a ModeForwarder, then checks
 * the pressed row, which opens the action mode. The forwarder relays each action-mode callback to
 * the listener, and the list returns to no choice mode when the action mode ends. The listener
 * must be set before the first long press, because the forwarder calls it without a null check.
 */
package multichoice;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * A list whose rows are selected after a long press. The press switches the list to modal
 * multiple choice and checks the row, which starts the action mode; the mode callbacks go on to
 * the listener. The list goes back to plain taps when the mode ends.
 */
public class MultiChoiceListFragment extends ListFragment {

    /**
     * Package-private so ModeForwarder reads it at every callback; a listener set later takes
     * effect from the next callback.
     */
    MultiChoiceListener listener;

    public final void setMultiChoiceListener(MultiChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered after super.onViewCreated, once getListView returns the fragment's list.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                ListView list = getListView();
                // If the list is already modal, returning false leaves the press to the list's own
                // handling.
                if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE_MODAL) return false;
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                list.setMultiChoiceModeListener(new ModeForwarder());
                // Checking a row in modal mode starts the action mode, which calls
                // onCreateActionMode on the forwarder installed just above.
                list.setItemChecked(position, true);
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    final class ModeForwarder implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            listener.onCreateActionMode(mode);
            // Returning true lets the action mode start; returning false would cancel it.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            listener.onPrepareActionMode(menu);
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Drops the position and id, so the listener learns only whether a row was checked or
            // unchecked.
            listener.onItemCheckedStateChanged(mode, checked);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            listener.onActionItemClicked(mode, item);
            // Always reports the item as handled, whatever the listener did.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listener.onDestroyActionMode();
            final ListView list = getListView();
            // The reset to CHOICE_MODE_NONE is posted, so it runs after the list finishes ending
            // the action mode; afterwards the next long press goes through the handler above
            // again.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
            });
        }
    }
}
