/*
 * Declares the contract of a native camera module whose takePhoto and discard calls each report
 * back through a Promise. Discard receives a path string from JavaScript.
 */
package com.drarotia.withyouprovider.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeReportCameraSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReportCamera";

  public NativeReportCameraSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    // This must match the name JavaScript uses to look the module up.
    return NAME;
  }

  @ReactMethod
  public abstract void takePhoto(Promise promise);

  @ReactMethod
  public abstract void discard(String path, Promise promise);
}
