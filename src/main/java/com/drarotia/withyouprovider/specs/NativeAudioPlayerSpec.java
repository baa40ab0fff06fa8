/*
 * Declares the JavaScript-facing contract of a native audio player module. A concrete subclass
 * supplies play and stop, and each one reports its outcome through the Promise it receives.
 */
package com.drarotia.withyouprovider.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeAudioPlayerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "AudioPlayer";

  public NativeAudioPlayerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    // React Native registers the module under this string, so JavaScript must look it up by
    // exactly the same name.
    return NAME;
  }

  /**
   * The offset is a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void play(String url, double offsetMs, Promise promise);

  @ReactMethod
  public abstract void stop(Promise promise);
}
