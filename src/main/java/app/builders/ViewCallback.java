/*
 * Subclasses implement one hook for a shown view and one for a hidden view.
 */
package app.builders;

import android.view.View;

public abstract class ViewCallback {
    public abstract void onViewShown(View v);
    public abstract void onViewHidden(View v);
}
