/*
 * Builds and posts the download notifications: one ongoing summary row for all transfers, plus a
 * per-product row once a download is ready to install. Before any notify call, ensureChannels
 * creates the progress and ready channels. buildForegroundSummary turns the caller's map of
 * product ids to AppTransferState into a title, a body and a progress bar. It is wrapped by
 * updateForegroundSummary, and clearForegroundSummary removes the result. notifyReadyToInstall and
 * clear manage the per-product rows, which are keyed by readyNotifId. Most public methods swallow
 * every Throwable, so a notification failure never reaches the caller.
 */
package online.syvero.apps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Locale

object SyveroDownloadNotification {
    /** Notification id of the summary row for all active transfers. */
    const val SUMMARY_NOTIFICATION_ID = 4099

    private const val CHANNEL_PROGRESS = "syvero_downloads_v2"
    private const val CHANNEL_READY = "syvero_downloads_ready_v1"

    /**
     * True when the default locale's language is "fa" or "ar", and then the Persian strings are
     * used. The check is made on each call, so later notifications follow a locale change.
     */
    private fun isPersianLocale(): Boolean =
        Locale.getDefault().language
            .lowercase(Locale.ROOT)
            .let { it == "fa" || it == "ar" }

    /**
     * Each channel is created only if it is absent, so its display name keeps the locale from when
     * it was first created. Returns null if no NotificationManager is available or if anything
     * throws.
     */
    private fun ensureChannels(context: Context): NotificationManager? {
        return try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return null
            val fa = isPersianLocale()
            if (nm.getNotificationChannel(CHANNEL_PROGRESS) == null) {
                val progressChannel = NotificationChannel(
                    CHANNEL_PROGRESS,
                    if (fa) "دریافت‌های در جریان" else "Active Downloads",
                    NotificationManager.IMPORTANCE_LOW,
                )
                progressChannel.setShowBadge(false)
                nm.createNotificationChannel(progressChannel)
            }
            if (nm.getNotificationChannel(CHANNEL_READY) == null) {
                val readyChannel = NotificationChannel(
                    CHANNEL_READY,
                    if (fa) "آمادهٔ نصب" else "Ready to Install",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
                readyChannel.setShowBadge(true)
                nm.createNotificationChannel(readyChannel)
            }
            nm
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Both the flags and the extra are fixed, so PendingIntents differ only by reqCode. The
     * summary uses 701, and each ready row passes its own notification id so the rows don't share
     * one PendingIntent.
     */
    private fun openUpdatesPendingIntent(context: Context, reqCode: Int = 701): PendingIntent {
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_updates_tab", true)
        }
        return PendingIntent.getActivity(
            context,
            reqCode,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Sends ACTION_PAUSE_ALL to SyveroDownloadService as a foreground-service start, under its own
     * request code 702.
     */
    private fun pauseAllPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, SyveroDownloadService::class.java).apply {
            action = SyveroDownloadService.ACTION_PAUSE_ALL
        }
        return PendingIntent.getForegroundService(
            context,
            702,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )!!
    }

    /**
     * Summary for *all* active transfers.
     */
    fun buildForegroundSummary(
        context: Context,
        states: Map<String, AppTransferState>,
    ): Notification {
        // The returned manager is ignored here, and the notification is built even if channel
        // setup failed.
        ensureChannels(context)
        val fa = isPersianLocale()
        val active = states.entries.filter { it.value is AppTransferState.Downloading }
        val verifying = states.entries.filter {
            it.value is AppTransferState.Preparing || it.value is AppTransferState.Verifying
        }
        val queued = states.values.count { it is AppTransferState.Queued }
        // Counts downloading, preparing and verifying entries, but only the downloading ones feed
        // the byte totals below.
        val activeCount = active.size + verifying.size

        var recv = 0L
        var total = 0L
        var speed = 0L
        for ((_, st) in active) {
            // This smart cast always succeeds, because active was filtered to Downloading.
            st as AppTransferState.Downloading
            recv += st.receivedBytes
            total += st.totalBytes
            speed += st.speedBytesPerSec
        }
        // Example: 50 MB received of 200 MB gives 25. With no known total (for example, only
        // verifying entries), progress is 0 and the bar is indeterminate.
        val progress = if (total > 0L) ((recv * 100L) / total).toInt().coerceIn(0, 100) else 0
        val indeterminate = total <= 0L

        val title: String
        when {
            // This case ignores verifying entries, so one download plus one verification still
            // shows the single app's name.
            active.size == 1 && queued == 0 -> {
                val (key, _) = active.first()
                val name = SyveroDownloadEngine.titleFor(key)
                title = if (fa) "در حال دریافت $name" else "Downloading $name"
            }
            // Reached with several transfers, or with only queued or verifying ones. The count n
            // includes queued apps.
            activeCount + queued > 0 -> {
                val n = activeCount + queued
                title = if (fa) {
                    "در حال دریافت ${SyveroFormat.formatInt(n, fa = true)} برنامه در پس‌زمینه"
                } else {
                    "Downloading $n apps in background"
                }
            }
            else -> {
                // Reached when no entry is downloading, preparing, verifying or queued, including
                // when the map is empty.
                title = if (fa) "در حال آماده‌سازی دریافت…" else "Preparing download…"
            }
        }

        val body = buildString {
            if (!indeterminate) {
                append(
                    if (fa) SyveroFormat.formatInt(progress, fa = true) + "٪"
                    else "$progress%",
                )
                append(" · ")
                append(SyveroFormat.formatBytes(recv, fa = fa))
                append(" / ")
                append(SyveroFormat.formatBytes(total, fa = fa))
                if (speed > 0L) {
                    append(" · ")
                    append(SyveroFormat.formatSpeed(speed, fa = fa))
                }
            } else {
                append(
                    if (fa) "در حال اتصال و بررسی امنیتی…"
                    else "Connecting & verifying…",
                )
            }
            if (queued > 0) {
                append(" · ")
                append(
                    if (fa) SyveroFormat.formatInt(queued, fa = true) + " در صف"
                    else "$queued queued",
                )
            }
        }

        // The notification is ongoing and alerts only once, so frequent progress updates neither
        // ring again nor let the user swipe it away.
        val b = Notification.Builder(context, CHANNEL_PROGRESS)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(openUpdatesPendingIntent(context))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, progress, indeterminate)
            .addAction(
                Notification.Action.Builder(
                    null,
                    if (fa) "توقف" else "Pause",
                    pauseAllPendingIntent(context),
                ).build(),
            )
        // On API 31+ this asks for the foreground-service notification to be shown at once rather
        // than deferred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return b.build()
    }

    fun updateForegroundSummary(context: Context, states: Map<String, AppTransferState>) {
        try {
            val nm = ensureChannels(context) ?: return
            nm.notify(SUMMARY_NOTIFICATION_ID, buildForegroundSummary(context, states))
        } catch (_: Throwable) {
        }
    }

    fun clearForegroundSummary(context: Context) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            nm.cancel(SUMMARY_NOTIFICATION_ID)
        } catch (_: Throwable) {
        }
    }

    /** Notification id of a product's ready-to-install notification. */
    private fun readyNotifId(productId: String): Int =
        5100 + (productId.hashCode() and 0xFFF)

    /**
     * Auto-cancels when tapped. Tapping opens MainActivity with open_updates_tab set.
     */
    fun notifyReadyToInstall(context: Context, productId: String) {
        try {
            val nm = ensureChannels(context) ?: return
            val fa = isPersianLocale()
            val name = SyveroDownloadEngine.titleFor(productId)
            val b = Notification.Builder(context, CHANNEL_READY)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(if (fa) "$name آمادهٔ نصب است" else "$name is ready to install")
                .setContentText(
                    if (fa) "دریافت در پس‌زمینه کامل شد؛ برای نصب ضربه بزنید."
                    else "Background download complete; tap to install.",
                )
                .setContentIntent(openUpdatesPendingIntent(context, readyNotifId(productId)))
                .setAutoCancel(true)
            nm.notify(readyNotifId(productId), b.build())
        } catch (_: Throwable) {
        }
    }

    fun showProgress(context: Context, productId: String, receivedBytes: Long, totalBytes: Long) {
        // Intentionally no-op.
    }

    /**
     * Cancels only this product's ready-to-install row. The summary row is left alone.
     */
    fun clear(context: Context, productId: String) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            nm.cancel(readyNotifId(productId))
        } catch (_: Throwable) {
        }
    }
}
