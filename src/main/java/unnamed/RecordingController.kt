package unnamed

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.io.File

object RecordingController {
    const val ACTION_START = "literator.recording.START"
    const val ACTION_PAUSE = "literator.recording.PAUSE"
    const val ACTION_RESUME = "literator.recording.RESUME"
    const val ACTION_STOP = "literator.recording.STOP"

    /**
     * These getters look up the registry again on each access.
     */
    val context: Context
        get() = ComponentRegistry.getComponent()
    val sessionComponent: SessionComponent
        get() = ComponentRegistry.getComponent()
    /**
     * NEW_TASK is needed when the context is not an Activity.
     */
    val startIntent: Intent
        get() = Intent(context, ScreenCaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val pauseIntent: Intent
        get() = serviceIntent(ACTION_PAUSE)
    val resumeIntent: Intent
        get() = serviceIntent(ACTION_RESUME)
    val stopIntent: Intent
        get() = serviceIntent(ACTION_STOP)

    fun serviceIntent(action: String): Intent = Intent(context, ScreenRecordService::class.java).setAction(action)

    /**
     * mkdirs on every call makes sure the folder exists, and does nothing if it already does.
     */
    fun videoDir(context: Context) = File(context.filesDir, "literator-videos").apply { mkdirs() }
}

class ScreenCaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so a recreated activity does not ask for consent twice.
        if (savedInstanceState == null) {
            val manager = ComponentRegistry.getComponent<MediaProjectionManager>()
            startActivityForResult(manager.createScreenCaptureIntent(), CONSENT_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A refusal or missing data starts no service, but the activity still finishes below.
        if (requestCode == CONSENT_REQUEST && resultCode == RESULT_OK && data != null) {
            // A foreground service has to call startForeground soon after being started this way.
            ContextCompat.startForegroundService(
                this,
                RecordingController.serviceIntent(RecordingController.ACTION_START)
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data)
            )
        }
        finish()
    }

    companion object {
        const val CONSENT_REQUEST = 1
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"
    }
}

/** Records the screen into an mp4 until stopped, then asks for a sync that uploads it. */
class ScreenRecordService : Service() {
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var recorder: MediaRecorder? = null
    private var output: File? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            RecordingController.ACTION_START -> start(intent)
            RecordingController.ACTION_PAUSE -> recorder?.pause()
            RecordingController.ACTION_RESUME -> recorder?.resume()
            RecordingController.ACTION_STOP -> stop()
        }
        // Not restarted after being killed, because the consent data would be gone.
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun start(intent: Intent) {
        // A second START while recording is ignored.
        if (recorder != null) return
        // Recent Android requires the service to be in the foreground before getMediaProjection.
        startForeground(
            NotificationApi.RECORDING_NOTIFICATION_ID,
            ComponentRegistry.getComponent<VideoCaptureNotifier>().notification(this)
        )
        val metrics = resources.displayMetrics
        // The .part file is renamed to .mp4 only in stop(), so unfinished files stay apart.
        val file = File(RecordingController.videoDir(this), "${System.currentTimeMillis()}.part")
        // MediaRecorder needs this order: source, format, encoder, size and file, then prepare.
        val recorder = MediaRecorder().apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(metrics.widthPixels, metrics.heightPixels)
            setOutputFile(file.path)
            prepare()
        }
        val projection = ComponentRegistry.getComponent<MediaProjectionManager>().getMediaProjection(
            intent.getIntExtra(ScreenCaptureActivity.EXTRA_RESULT_CODE, 0),
            checkNotNull(intent.getParcelableExtra(ScreenCaptureActivity.EXTRA_DATA))
        )
        // Recent Android throws in createVirtualDisplay unless a callback was registered first.
        projection.registerCallback(object : MediaProjection.Callback() {}, null)
        display = projection.createVirtualDisplay(
            "Literator", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
        )
        recorder.start()
        // Fields are set only after start succeeds, so the guard above only sees a running
        // recorder.
        this.recorder = recorder
        this.projection = projection
        output = file
    }

    private fun stop() {
        recorder?.run {
            // stop() throws when nothing usable was recorded. That file is deleted, and the rename
            // below then fails.
            if (runCatching { stop() }.isFailure) output?.delete()
            release()
        }
        display?.release()
        projection?.stop()
        output?.let { it.renameTo(File(it.parent, it.nameWithoutExtension + ".mp4")) }
        recorder = null
        display = null
        projection = null
        output = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Sync runs after the rename, so the finished .mp4 is in place.
        ComponentRegistry.getComponent<SyncRequester>().sync()
    }
}
