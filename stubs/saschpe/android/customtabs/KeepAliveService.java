// Stand-in for saschpe's Android CustomTabs helper (saschpe.android:customtabs, not served): the
// service a Custom Tabs browser binds (named by CustomTabsHelper.addKeepAliveExtra) so that the
// app's process stays alive while the tab is open. Binding is all it does.
package saschpe.android.customtabs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
