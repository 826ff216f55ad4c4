/*
 * Holds an immutable set of five boolean switches and one drawable resource id, plus a flag
 * recording whether the running device is at API level 24 or later. Callers either pass every
 * value explicitly, pass a bit mask that forces chosen values to their defaults, or use the
 * no-argument form where every value takes its default. Equality, hashing and the string form
 * cover the six passed-in values only.
 */
package unnamed;

import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.DrawableRes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FeatureFlags {
   /**
    * The annotation lets Android lint treat a check of this field as an SDK guard, so calls
    * needing API 24 inside such a check raise no warning.
    */
   @ChecksSdkIntAtLeast(
      api = Build.VERSION_CODES.N
   )
   public final boolean isApi24OrLater;
   public final boolean insightsViaTouchEvent;
   public final boolean screenshotViaFragmentViewCreated;
   public final boolean screenshotViaOnAttachToWindow;
   public final boolean screenshotViaHierarchyChangeListener;
   public final boolean recordAudioWithMicrophone;
   public final int notificationIconRes;

   public FeatureFlags(boolean insightsViaTouchEvent, boolean screenshotViaFragmentViewCreated, boolean screenshotViaOnAttachToWindow, boolean screenshotViaHierarchyChangeListener, boolean recordAudioWithMicrophone, @DrawableRes int notificationIconRes) {
      this.insightsViaTouchEvent = insightsViaTouchEvent;
      this.screenshotViaFragmentViewCreated = screenshotViaFragmentViewCreated;
      this.screenshotViaOnAttachToWindow = screenshotViaOnAttachToWindow;
      this.screenshotViaHierarchyChangeListener = screenshotViaHierarchyChangeListener;
      this.recordAudioWithMicrophone = recordAudioWithMicrophone;
      this.notificationIconRes = notificationIconRes;
      // Read from the running device at construction rather than passed in, so it cannot be set by
      // callers.
      this.isApi24OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
   }

   // Each set bit of defaultsMask replaces the matching argument with its default value.
   public FeatureFlags(boolean insightsViaTouchEvent, boolean screenshotViaFragmentViewCreated, boolean screenshotViaOnAttachToWindow, boolean screenshotViaHierarchyChangeListener, boolean recordAudioWithMicrophone, int notificationIconRes, int defaultsMask) {
      // Bit 1 maps to the first argument, and each doubling maps to the next argument. For
      // example, a mask of 5 sets bits 1 and 4, so insightsViaTouchEvent and
      // screenshotViaOnAttachToWindow become false while the other four values pass through
      // unchanged.
      this(
         (defaultsMask & 1) != 0 ? false : insightsViaTouchEvent,
         (defaultsMask & 2) != 0 ? false : screenshotViaFragmentViewCreated,
         (defaultsMask & 4) != 0 ? false : screenshotViaOnAttachToWindow,
         (defaultsMask & 8) != 0 ? false : screenshotViaHierarchyChangeListener,
         (defaultsMask & 16) != 0 ? false : recordAudioWithMicrophone,
         (defaultsMask & 32) != 0 ? -1 : notificationIconRes
      );
   }

   public FeatureFlags() {
      // A mask of 63 sets all six bits, so each argument here is ignored. Every boolean becomes
      // false and notificationIconRes becomes -1, because 63 & 32 is nonzero.
      this(false, false, false, false, false, 0, 63);
   }

   @Override
   @NotNull
   public String toString() {
      // isApi24OrLater is left out here, as it also is in hashCode and equals.
      return "FeatureFlags(insightsViaTouchEvent=" + this.insightsViaTouchEvent + ", " +
              "screenshotViaFragmentViewCreated=" + this.screenshotViaFragmentViewCreated + ", " +
              "screenshotViaOnAttachToWindow=" + this.screenshotViaOnAttachToWindow + ", " +
              "screenshotViaHierarchyChangeListener=" + this.screenshotViaHierarchyChangeListener + ", " +
              "recordAudioWithMicrophone=" + this.recordAudioWithMicrophone + ", " +
              "notificationIconRes=" + this.notificationIconRes + ')';
   }

   @Override
   public int hashCode() {
      // The hash uses the usual multiply-by-31 chain over the six fields. For the default
      // instance, each step stays 0 until the last, which yields Integer.hashCode(-1), that is -1.
      int result = this.insightsViaTouchEvent ? 1 : 0;
      result = result * 31 + (this.screenshotViaFragmentViewCreated ? 1 : 0);
      result = result * 31 + (this.screenshotViaOnAttachToWindow ? 1 : 0);
      result = result * 31 + (this.screenshotViaHierarchyChangeListener ? 1 : 0);
      result = result * 31 + (this.recordAudioWithMicrophone ? 1 : 0);
      return result * 31 + Integer.hashCode(this.notificationIconRes);
   }

   @Override
   public boolean equals(@Nullable Object other) {
      // Same reference returns true at once; otherwise every one of the six fields must match.
      if (this != other) {
         if (other instanceof FeatureFlags) {
            FeatureFlags flags = (FeatureFlags)other;
            if (this.insightsViaTouchEvent == flags.insightsViaTouchEvent
                    && this.screenshotViaFragmentViewCreated == flags.screenshotViaFragmentViewCreated
                    && this.screenshotViaOnAttachToWindow == flags.screenshotViaOnAttachToWindow
                    && this.screenshotViaHierarchyChangeListener == flags.screenshotViaHierarchyChangeListener
                    && this.recordAudioWithMicrophone == flags.recordAudioWithMicrophone
                    && this.notificationIconRes == flags.notificationIconRes) {
               return true;
            }
         }

         return false;
      }

      return true;
   }
}
