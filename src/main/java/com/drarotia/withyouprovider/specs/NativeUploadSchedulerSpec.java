/*
 * Declares a native module contract with a single call, schedule, which takes no arguments.
 */
package com.drarotia.withyouprovider.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeUploadSchedulerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "UploadScheduler";

  public NativeUploadSchedulerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * With no Promise or callback, the call is fire-and-forget: JavaScript gets no signal of success
   * or failure.
   */
  @ReactMethod
  public abstract void schedule();
}
