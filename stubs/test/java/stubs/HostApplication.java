package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;

import com.alnolia.tv.app.TVKankanApplication;

import org.robolectric.Shadows;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The application as the Robolectric host runs it (robolectric.properties names it): the app's own
 * TVKankanApplication, installed signed as on a device (with the host's own key, so the build type
 * reads as TEST), and without the host's call to onTerminate after each test. A device never calls
 * onTerminate (the app's release then ends the process, and the next test needs both); the app's
 * own calls to it, to exit, go through. At the end of a test the host lets the app's background
 * tasks finish and hand their results to the main thread while this application still stands
 * (chains of tasks too; waited in real sleeps, since the host's clock only moves when a test moves it).
 */
public class HostApplication extends TVKankanApplication {

    /** When a test sets it, the app's own call to onTerminate (its exit) runs this instead of ending the process. */
    public static Runnable exitHandler;

    @Override
    public void onCreate() {
        PackageInfo installed = Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        installed.signatures = new Signature[] { new Signature("host".getBytes()) };
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Calls from the Robolectric host never reach TVKankanApplication.onTerminate; they only
        // wait for background work, for up to 1000 rounds of 10 ms.
        if (new Throwable().getStackTrace()[1].getClassName().startsWith("org.robolectric.")) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int i = 0; i < 1000 && (i == 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !Shadows.shadowOf(getMainLooper()).isIdle()); i++) {
                Shadows.shadowOf(getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return;
        }
        if (exitHandler != null) {
            exitHandler.run();
            return;
        }
        super.onTerminate();
    }
}
