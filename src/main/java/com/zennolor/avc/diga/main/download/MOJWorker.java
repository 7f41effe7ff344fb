/*
 * Runs as a WorkManager worker that acts on its own tags. On API 31 and above, the scheduling tag
 * enqueues a second request of this same class tagged as the execute task, which needs an
 * unmetered network and then performs the auto-download. Below API 31 it downloads at once. The
 * debug tag does nothing, so the worker just completes.
 */
package com.zennolor.avc.diga.main.download;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.Iterator;

public class MOJWorker extends Worker {

    public MOJWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Unique work keyed by the tag with KEEP drops this request while one with that name is still
     * pending or running; when the expedited quota is used up it runs as ordinary work.
     */
    private void enqueueExecuteTask(String tag) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();

        OneTimeWorkRequest executeRequest =
                new OneTimeWorkRequest.Builder(MOJWorker.class)
                        .setConstraints(constraints)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .addTag(tag)
                        .build();

        WorkManager.getInstance((MOJApplication) getApplicationContext())
                .enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, executeRequest);
    }

    @Override
    public ListenableWorker.Result doWork() {
        MOJApplication application = (MOJApplication) getApplicationContext();

        Iterator i = getTags().iterator();
        if(i == null)
            return ListenableWorker.Result.failure();

        while(i.hasNext()) {
            String tag = (String) i.next();
            if("MOJAutoDownloadTask".equals(tag)) {
                // From API 31 the download runs as a separate unmetered work request
                if(Build.VERSION.SDK_INT >= 31) {
                    enqueueExecuteTask("MOJAutoDownloadExecuteTask");
                } else {
                    application.getDownloadTaskHandler().runAutoDownload();
                }
            } else if("MOJAutoDownloadDebugTask".equals(tag)) {
                // Nothing to do
            } else if("MOJAutoDownloadExecuteTask".equals(tag)) {
                application.getDownloadTaskHandler().runAutoDownload();
            }
        }

        // Success is returned whichever tags matched, including none.
        return ListenableWorker.Result.success();
    }

}
