/*
 * Declares the contract of a native recording module with start, pause, resume and stop controls,
 * a status query and a split call. Most methods answer through a Promise, while addListener and
 * removeListeners let JavaScript subscribe to events the module emits.
 */
package com.drarotia.withyouprovider.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeRecorderSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Recorder";

  public NativeRecorderSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void start(String dir, String consentFileName, Promise promise);

  @ReactMethod
  public abstract void pause(Promise promise);

  @ReactMethod
  public abstract void resume(Promise promise);

  @ReactMethod
  public abstract void stop(Promise promise);

  @ReactMethod
  public abstract void isRecording(Promise promise);

  @ReactMethod
  public abstract void splitToConsultation(String firstSegmentName, Promise promise);

  /**
   * React Native's NativeEventEmitter calls this and removeListeners from JavaScript, so both must
   * stay declared even when no per-listener bookkeeping is kept.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
