/*
 * Periodic job that restarts ListenService whenever its running flag is false. schedule registers
 * job 7 at most once, every 15 minutes, and the job is kept across reboots.
 */
package com.solvino.famille

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * Filet de sécurité : relance le service de surveillance s'il ne tourne
 * plus, avec un délai max de ~15 min.
 */
class Watchdog : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        if (!ListenService.running) {
            App.log("relance_par_surveillance")
            ListenService.start(this)
        }
        // The work finishes synchronously, so no jobFinished call is needed.
        return false
    }
    /**
     * Returning true asks the scheduler to retry if the job is stopped early.
     */
    override fun onStopJob(params: JobParameters?) = true

    companion object {
        fun schedule(c: Context) {
            val scheduler = c.getSystemService(JobScheduler::class.java)
            // If job 7 is already pending, it returns here so repeated calls do not reset its
            // period.
            if (scheduler.getPendingJob(7) != null) return
            // Les erreurs de planification sont ignorées.
            runCatching {
                // 15 × 60 × 1000 = 900000 ms, the shortest period JobScheduler allows.
                scheduler.schedule(
                    JobInfo.Builder(7, ComponentName(c, Watchdog::class.java))
                        .setPeriodic(15 * 60 * 1000L)
                        .setPersisted(true)
                        .build()
                )
            }
        }
    }
}
