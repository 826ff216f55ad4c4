// Stand-in for the screen-capture device under Robolectric (no MediaProjection service; ShadowMediaRecorder
// writes no file): a projection with no display, and a recorder that writes bytes and keeps its states.
package ai.literal.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenCaptureStandIn {
    public static final List<String> recorderStates = new CopyOnWriteArrayList<>();

    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Ignores resultCode and resultData, unlike the real manager, which returns null
            // unless resultCode is RESULT_OK with data.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Returns null, unlike the real projection, which creates and returns a
            // VirtualDisplay.
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            super.start();
            recorderStates.add("recording");
        }

        @Implementation
        protected void pause() {
            // No state check, unlike MediaRecorder, which throws IllegalStateException when it is
            // not recording.
            recorderStates.add("paused");
        }

        @Implementation
        protected void resume() {
            recorderStates.add("resumed");
        }

        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // Writes fixed text bytes, whereas the real recorder leaves an encoded video.
                out.write("stand-in mp4".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            recorderStates.add("stopped");
        }
    }
}
