package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.alnolia.tv.app.TVKankanApplication;

import org.robolectric.Shadows;

/**
 * The application as the Robolectric host runs it (robolectric.properties names it): the app's own
 * TVKankanApplication, installed signed as on a device (with the host's own key, so the build type
 * reads as TEST), and without the host's call to onTerminate after each test. A device never calls
 * onTerminate (the app's release then ends the process, and the next test needs both); the app's
 * own calls to it, to exit, go through.
 */
public class HostApplication extends TVKankanApplication {

    @Override
    public void onCreate() {
        PackageInfo installed = Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        installed.signatures = new Signature[] { new Signature("host".getBytes()) };
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (new Throwable().getStackTrace()[1].getClassName().startsWith("org.robolectric.")) {
            return;
        }
        super.onTerminate();
    }
}
