/*
 * Handles taps on a list row's map icon. It reads the record id stored as the tapped view's tag
 * and hands it, wrapped in a one-element array, to the DataManageActivity that is the adapter's
 * context. The mode set by DataListAdapter picks which activity method runs, so the adapter must
 * be a DataListAdapter built with that activity.
 */
package com.lordalin.apps.virtuoso.dataManage;

import android.view.View;
import android.widget.ArrayAdapter;

final class ActionClickListener implements View.OnClickListener {

    /**
     * 0 gamma map, 1 test map, 2 point map, 3 track settings; any other value, such as the 4 used
     * for tracks, opens track info.
     */
    public final int mode;
    final ArrayAdapter adapter;

    public ActionClickListener(ArrayAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View clickedView) {

        switch (mode) {

            case 0: {
                long gammaResultId = (long) clickedView.getTag();
                ((DataManageActivity) ((DataListAdapter) adapter).context).showGammaMap(new long[]{gammaResultId}, true);
            }
            break;

            case 1: {
                long[] itemIds = new long[]{(long) clickedView.getTag()};
                ((DataManageActivity) ((DataListAdapter) adapter).context).showTestMap(itemIds, true);
            }
            break;

            case 2: {
                long pointId = (long) clickedView.getTag();
                ((DataManageActivity) ((DataListAdapter) adapter).context).showOnMap(new long[]{pointId}, true);
            }
            break;

            case 3: {
                long settingsId = (long) clickedView.getTag();
                ((DataManageActivity) ((DataListAdapter) adapter).context).showTrackSettings(new long[]{settingsId});
            }
            break;

            default: {
                long trackId = (long) clickedView.getTag();
                ((DataManageActivity) ((DataListAdapter) adapter).context).showTrackInfo(new long[]{trackId});
            }
            break;
        }
    }
}
