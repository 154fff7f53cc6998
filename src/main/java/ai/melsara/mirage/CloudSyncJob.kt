/*
 * Runs Cloud.sync as a scheduled job, and a failed sync requests a reschedule.
 */
package ai.melsara.mirage

import android.app.job.JobParameters
import android.app.job.JobService

/** 后台同步作业：同步失败时请求重新调度。 */
class CloudSyncJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Cloud.sync(this) { ok -> jobFinished(params, !ok) }
        return true // 由同步结束时结束作业
    }

    /**
     * If the system stops the job early, returning true asks for it to be rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean = true
}
