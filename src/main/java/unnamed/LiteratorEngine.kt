/*
 * Builds the SDK's shared services and stores each one in the global ComponentRegistry, keyed by
 * its Java class. The init block runs in a fixed order: it stores the feature flags, registers the
 * components, adds an optional OkHttp network interceptor, requests a sync, installs the root-view
 * listener, and then flips the shared state to READY. Each registration is skipped when its key is
 * already present, so an instance placed in the registry beforehand wins over a new one.
 */
package unnamed

import ai.literal.core.EngineState
import ai.literal.core.database.LiteralDatabase
import android.app.Application
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import curtains.Curtains
import okhttp3.OkHttpClient
import kotlin.reflect.KClass

/**
 * The accessToken is only handed to ApiClient. A null builder means no network interceptor is
 * installed.
 */
class LiteratorEngine(@JvmField val application: Application, @JvmField val accessToken: String, builder: OkHttpClient.Builder?, featureFlags: FeatureFlags) {
  /**
   * getComponent reads from this lookup, not from the ComponentRegistry map that
   * registerComponents fills.
   */
  @JvmField val lookup = DependencyLookup()

  init {
    registerFeatureFlags(featureFlags)
    //this registers all the components
    registerComponents()
    //add network okhttp interceptor
    addNetworkInterceptor(builder)
    // This has to run after registerComponents because it fetches SyncRequester from the registry,
    // and fetching it any earlier would find nothing.
    launchSync()

    registerRootViewListener()

    // BuildInfo is always present here, because registerComponents either added it or kept the one
    // already registered.
    val buildInfo = ComponentRegistry.getComponent<BuildInfo>()
    if (!buildInfo.isDebuggable) {
      Log.w("Literator","Warning: Literator is running in a non-debuggable build, no-op version expected.")
    }
    //mark the engine as ready now that everything is registered
    markReady()
  }

  /**
   * Blocks are ordered so that each dependency is registered before it is used. For example,
   * Context comes before BuildInfo and SessionComponent, and SessionInsightConnector comes before
   * ScreenUploadConnector.
   */
  fun registerComponents() {
    val components = ComponentRegistry.components

    // Context Component
    if (!components.contains(Context::class.java)) {
      // The Application instance itself serves as the Context component.
      components[Context::class.java] = application
    }

    // BuildInfo Component
    if (!components.contains(BuildInfo::class.java)) {
      val context = ComponentRegistry.getComponent<Context>()
      components[BuildInfo::class.java] = BuildInfo.getInstance(context)
    }

    // Moshi Component
    if (!components.contains(Moshi::class.java)) {
      components[Moshi::class.java] = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }
    // The value is read back from the registry instead of being built locally, so a Moshi
    // registered earlier is the one shared by every later component. The same holds for db,
    // syncRequester and client.
    val moshi = ComponentRegistry.getComponent<Moshi>()

    // Database Component
    if (!components.contains(LiteralDatabase::class.java)) {
      components[LiteralDatabase::class.java] = LiteralDatabase.create(application)
    }
    val db = ComponentRegistry.getComponent<LiteralDatabase>()

    //session component
    if (!components.contains(SessionComponent::class.java)) {
      val context = ComponentRegistry.getComponent<Context>()
      components[SessionComponent::class.java] = SessionManager.factory.getInstance(context, moshi)
    }

    // Sync Requester Component
    if (!components.contains(SyncRequester::class.java)) {
      components[SyncRequester::class.java] = SyncRequester(application)
    }
    val syncRequester = ComponentRegistry.getComponent<SyncRequester>()

    // Insight Engine Component
    if (!components.contains(InsightEngine::class.java)) {
      components[InsightEngine::class.java] = InsightEngineImpl(syncRequester, moshi, db.insights())
    }

    // API Client Component
    if (!components.contains(ApiClient::class.java)) {
      components[ApiClient::class.java] = ApiClient(accessToken, moshi)
    }
    val client = ComponentRegistry.getComponent<ApiClient>()

    // MediaProjectionManager Component
    if (!components.contains(MediaProjectionManager::class.java)) {
      // The cast fails with an exception if the system service is absent or of another type.
      components[MediaProjectionManager::class.java] = application.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    // NotificationApi Component
    if (!components.contains(NotificationApi::class.java)) {
      components[NotificationApi::class.java] = NotificationApi(application)
    }

    // VideoUploadNotifier Component
    if (!components.contains(VideoUploadNotifier::class.java)) {
      components[VideoUploadNotifier::class.java] = VideoUploadNotifier()
    }

    // VideoCaptureNotifier Component
    if (!components.contains(VideoCaptureNotifier::class.java)) {
      components[VideoCaptureNotifier::class.java] = VideoCaptureNotifier()
    }

    // SessionInsightConnector Component
    if (!components.contains(SessionInsightConnector::class.java)) {
      components[SessionInsightConnector::class.java] = SessionInsightConnector(client.retrofit, application, moshi)
    }

    // SdkSessionConnector Component
    if (!components.contains(SdkSessionConnector::class.java)) {
      components[SdkSessionConnector::class.java] = SdkSessionConnector(client.retrofit, application, syncRequester)
    }

    // ScreenUploadConnector Component
    if (!components.contains(ScreenUploadConnector::class.java)) {
      // This connector was guaranteed to be registered by the block just above.
      val connector = ComponentRegistry.getComponent<SessionInsightConnector>()
      components[ScreenUploadConnector::class.java] = ScreenUploadConnector(client.retrofit, application, connector, ScreenUploadConnector.ScreenUploadParser())
    }

    // VideoUploadConnector Component
    if (!components.contains(VideoUploadConnector::class.java)) {
      components[VideoUploadConnector::class.java] = VideoUploadConnector(client.retrofit, application)
    }

    // ScreenshotEngine Component
    if (!components.contains(ScreenshotEngine::class.java)) {
      val insightEngine = ComponentRegistry.getComponent<InsightEngine>()
      components[ScreenshotEngine::class.java] = ScreenshotEngine(syncRequester, db, insightEngine)
    }
  }

  fun <T : Any> getComponent(type: KClass<T>): T = lookup.get(type)

  /**
   * The caller's flags are ignored when FeatureFlags is already registered.
   */
  fun registerFeatureFlags(flag: FeatureFlags) {
    //registers the feature flags passed in, unless already present
    if (!ComponentRegistry.components.contains(FeatureFlags::class.java)) {
      ComponentRegistry.components[FeatureFlags::class.java] = flag
    }
  }

  /**
   * Sets the engine state to ready and logs that initialization finished
   */
  fun markReady() {
    // The write is volatile, so other threads that read state see READY once this line runs.
    state = EngineState.READY
    // This depends on NotificationApi, so markReady can only run after registerComponents.
    ComponentRegistry.getComponent<NotificationApi>().log(message = "LiteralEngineInternal initialized.")
    Log.d("Literator","Literator initialized.")
  }

  fun addNetworkInterceptor(builder: OkHttpClient.Builder?) {
    if (builder != null) {
      // The first argument is resolved from the registry by the type that NetworkInterceptor's
      // parameter declares.
      val networkLogger = NetworkInterceptor(ComponentRegistry.getComponent(), emptySet(), true)
      builder.addNetworkInterceptor(networkLogger)
    }
  }

  fun launchSync() {
    // The SyncRequester is fetched from the registry, so this works only once registerComponents
    // has run.
    ComponentRegistry.getComponent<SyncRequester>().sync()
  }

  fun registerRootViewListener() {
    // The bare read keeps no value. It only triggers whatever initialization the access performs
    // before config is checked.
    RootViewTracker.instance
    if (RootViewTracker.config.enabled) {
      // The listener is added only when tracking is enabled in the config.
      Curtains.onRootViewsChangedListeners += RootViewsListener.instance
    }
  }

  /**
   * state lives on the companion, so all engine instances share it. It stays PENDING_INIT until
   * some constructor reaches markReady.
   */
  companion object {
    /**
     * Represents the current state of the Literal SDK.
     */
    @Volatile @JvmField var state = EngineState.PENDING_INIT
  }
}
