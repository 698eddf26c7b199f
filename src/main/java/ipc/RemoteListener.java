/*
 * Binder interface through which a RemoteEvent is passed to a listener.
 */
package ipc;

import android.os.IInterface;

public interface RemoteListener extends IInterface
{
    void notifyListener(RemoteEvent event);
}
