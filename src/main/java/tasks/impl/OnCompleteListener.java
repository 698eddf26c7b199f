/*
 * Receives the task once it has completed, called from ListenerNotifier.
 */
package tasks.impl;

import tasks.BitmapDescriptors;

public interface OnCompleteListener {

    void onComplete(BitmapDescriptors task);
}
