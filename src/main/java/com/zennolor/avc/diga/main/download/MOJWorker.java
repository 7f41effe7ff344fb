package com.zennolor.avc.diga.main.download;

import android.content.Context;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zennolor.avc.diga.main.MOJApplication;

import g3.b_2;
import g3.d_2;
import g3.j_2;
import g3.k_2;
import g3.m_2;
import g3.t_2;

import java.util.Iterator;

/**
 * Dispatches on the work tags. The auto-download tag either downloads now or, on API 31 and above,
 * hands off to a separate execute request.
 */
public class MOJWorker extends Worker {

    public MOJWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueued by unique name with the tag, the UNMETERED constraint and KEEP. A request already
     * pending under the same tag is not duplicated.
     */
    private void enqueueExecuteTask(String tag) {
        b_2 constraints = new b_2.a_2()
                .b(j_2.UNMETERED)
                .a();

        k_2 executeRequest =
                new k_2.a_2(MOJWorker.class)
                        .i(constraints)
                        .j(m_2.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .a(tag)
                        .b();

        t_2.g((MOJApplication) b())
                .e(tag, d_2.KEEP, executeRequest);
    }

    @Override
    public ListenableWorker.Result doWork() {
        MOJApplication application = (MOJApplication) b();

        // A null iterator ends the work before any tag is looked at.
        Iterator i = h().iterator();
        if(i == null)
            return ListenableWorker.Result.a();

        while(i.hasNext()) {
            String tag = (String) i.next();
            if("MOJAutoDownloadTask".equals(tag)) {
                // From API 31 the download runs as a separate unmetered work request
                if(Build.VERSION.SDK_INT >= 31) {
                    enqueueExecuteTask("MOJAutoDownloadExecuteTask");
                } else {
                    application.getPairs().runAutoDownload();
                }
            } else if("MOJAutoDownloadDebugTask".equals(tag)) {
                // Nothing to do
            } else if("MOJAutoDownloadExecuteTask".equals(tag)) {
                // The handed-off request arrives here, so on API 31 and above the download itself
                // runs under the unmetered constraint.
                application.getPairs().runAutoDownload();
            }
        }

        // Every tag, including an unknown one, ends with the same result.
        return ListenableWorker.Result.c();
    }

}
