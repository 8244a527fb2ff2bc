package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ServiceStarter {
    private ServiceStarter() {
    }

    /**
     * From API 26 a service that calls startForeground is started with startForegroundService.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
