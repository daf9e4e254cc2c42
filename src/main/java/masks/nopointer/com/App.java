package masks.nopointer.com;

import android.app.Application;

import com.garveto.upg.bean.AppVersion;

/**
 * The application: keeps itself for the code that has no context at hand.
 */
public class App extends Application {
    private static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static App getApp() {
        return app;
    }

    public static String getVersionName() {
        return AppVersion.getVersionName(app);
    }
}
