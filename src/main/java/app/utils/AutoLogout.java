package app.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs once the session's delay is over and raises the auto-logout flag. The screens that poll
 * it log the user out once no tunnel is up.
 */
public class AutoLogout extends Worker {

    public AutoLogout(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setShouldAutoLogout(true);
        defaults.save();
        return Result.success();
    }
}
