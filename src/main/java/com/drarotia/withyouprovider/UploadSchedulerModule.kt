package com.drarotia.withyouprovider

import com.facebook.react.bridge.ReactApplicationContext
import com.drarotia.withyouprovider.specs.NativeUploadSchedulerSpec

/**
 * Lets the JS side schedule the upload jobs on the OS scheduler.
 */
class UploadSchedulerModule(private val ctx: ReactApplicationContext) :
  NativeUploadSchedulerSpec(ctx) {

  companion object {
    const val NAME = "UploadScheduler"
  }

  override fun getName() = NAME

  /**
   * Safe to call repeatedly, because jobs that are still pending are left as they are.
   */
  override fun schedule() {
    UploadScheduler.schedule(ctx)
  }
}
