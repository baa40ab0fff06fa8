/*
 * Declares the contract of a native module keyed by doctor id. It covers enrolment with a PIN and
 * optional fingerprint, unlocking by PIN or by biometric prompt, sealing Base64 text, removal, and
 * status queries, and every method answers JavaScript through its Promise.
 */
package com.drarotia.withyouprovider.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeDoctorVaultSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DoctorVault";

  public NativeDoctorVaultSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    // JavaScript finds the module by this name, so changing it breaks every lookup.
    return NAME;
  }

  @ReactMethod
  public abstract void enroll(String doctorId, String pin, boolean allowFingerprint, String alias, Promise promise);

  @ReactMethod
  public abstract void unlockWithPin(String doctorId, String pin, Promise promise);

  @ReactMethod
  public abstract void unlockWithBiometric(String doctorId, String promptTitle, Promise promise);

  @ReactMethod
  public abstract void seal(String doctorId, String clearDataBase64, Promise promise);

  @ReactMethod
  public abstract void remove(String doctorId, Promise promise);

  @ReactMethod
  public abstract void pinAttemptsLeft(String doctorId, Promise promise);

  /**
   * This takes no doctor id, so its answer cannot depend on any one enrolled doctor.
   */
  @ReactMethod
  public abstract void biometricStatus(Promise promise);
}
