package run.toy.toyrun;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The periodic work that MainActivity schedules under Constants.WORKER_TAG.
 */
public class CheckNewNotifsWorker extends Worker {
    public CheckNewNotifsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Util.DoCheckNewNotifs(getApplicationContext());
        return Result.success();
    }
}
