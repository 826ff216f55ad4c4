/*
 * Sync steps that push stored data to a session. The screenshot step posts each file, merges the
 * returned id into that row's JSON and clears its file, then runs the insight step. The insight
 * step posts all rows without a file as one JSON array and deletes them on success. The video step
 * uploads every mp4 in the recording directory, deleting each file whose upload succeeds and
 * reporting each result through VideoUploadNotifier.
 */
package unnamed

import ai.literal.core.database.InsightRow
import ai.literal.core.database.LiteralDatabase
import ai.literal.core.model.Session
import android.content.Context
import com.squareup.moshi.Moshi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit
import java.io.File

class SessionInsightConnector(
    override val retrofitInstance: Retrofit,
    context: Context,
    moshi: Moshi
) : SessionConnector<InsightRow> {
    override val tag: String = SessionInsightConnector::class.java.simpleName
    private val service = retrofitInstance.create(SessionService::class.java)
    /**
     * Read from the registry at construction, so LiteralDatabase must be registered before this
     * connector is built.
     */
    private val insights = ComponentRegistry.getComponent<LiteralDatabase>().insights()

    override suspend fun handleSession(request: SyncRequest, session: Session): Outcome<*> {
        val rows = insights.rows()
        if (rows.isEmpty()) return Outcome.Empty
        // Each row already holds a JSON object, so joining the rows inside brackets gives an
        // array: {"a":1} and {"b":2} become [{"a":1},{"b":2}].
        val body = rows.joinToString(",", "[", "]") { it.json }.toRequestBody("application/json".toMediaType())
        // Only the rows read above are deleted, so insights recorded while the request runs are
        // kept for the next sync.
        return CoroutineRunner.run { service.sendInsights(session.sessionId, body) }
            .onSuccess { insights.delete(rows) }
    }
}

/** Uploads each screenshot, adds the id the reply gives to its insight, then sends it through [connector]. */
class ScreenUploadConnector(
    override val retrofitInstance: Retrofit,
    context: Context,
    private val connector: SessionInsightConnector,
    private val parser: ScreenUploadParser
) : SessionConnector<InsightRow> {
    override val tag: String = ScreenUploadConnector::class.java.simpleName
    private val service = retrofitInstance.create(SessionService::class.java)
    private val insights = ComponentRegistry.getComponent<LiteralDatabase>().insights()

    override suspend fun handleSession(request: SyncRequest, session: Session): Outcome<*> {
        val rows = insights.rows(withFile = true)
        if (rows.isEmpty()) return Outcome.Empty
        for (row in rows) {
            val file = File(checkNotNull(row.file))
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/png".toMediaType()))
            // The first failed upload ends this step with that failure. Rows already updated have
            // lost their file and will go out as plain insights next time, while the later rows
            // keep theirs.
            CoroutineRunner.run { parser.parse(service.uploadScreen(session.sessionId, part)) }
                .onSuccess { screenId ->
                    insights.update(row.id, JSONObject(row.json).put("screenId", screenId).toString())
                    file.delete()
                }
                .onFailure { return Outcome.Failure(it) }
        }
        return connector.handleSession(request, session)
    }

    class ScreenUploadParser {
        fun parse(reply: ResponseBody): String = reply.use { JSONObject(it.string()).getString("id") }
    }
}

class VideoUploadConnector(override val retrofitInstance: Retrofit, private val context: Context) : SessionConnector<File> {
    override val tag: String = VideoUploadConnector::class.java.simpleName
    private val service = retrofitInstance.create(SessionService::class.java)

    override suspend fun handleSession(request: SyncRequest, session: Session): Outcome<*> {
        var outcome: Outcome<*> = Outcome.Empty
        // listFiles gives null when the directory is missing, which returns Empty. Only the last
        // file's outcome is returned, so an earlier failure is hidden if the last upload succeeds.
        RecordingController.videoDir(context).listFiles { file -> file.extension == "mp4" }?.forEach { file ->
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("video/mp4".toMediaType()))
            outcome = CoroutineRunner.run { service.uploadVideo(session.sessionId, part) }.onSuccess { file.delete() }
            ComponentRegistry.getComponent<VideoUploadNotifier>().notify(outcome)
        }
        return outcome
    }
}
