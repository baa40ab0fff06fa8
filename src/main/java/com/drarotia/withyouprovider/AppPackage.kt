/*
 * Supplies React Native with five TurboModules: getModule builds one by name when asked, and the
 * info provider advertises the same five names to the host. The two lists must agree, because a
 * name in only one of them is either never advertised or resolves to no module.
 */
package com.drarotia.withyouprovider

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.drarotia.withyouprovider.specs.NativeDoctorVaultSpec

/** Registers the With You native modules with React Native. Added in MainApplication. */
class AppPackage : BaseReactPackage() {

    /**
     * Any name not listed below yields null.
     */
    override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
        when (name) {
            NativeDoctorVaultSpec.NAME -> DoctorVaultModule(ctx)
            RecorderModule.NAME -> RecorderModule(ctx)
            UploadSchedulerModule.NAME -> UploadSchedulerModule(ctx)
            ReportCameraModule.NAME -> ReportCameraModule(ctx)
            AudioPlayerModule.NAME -> AudioPlayerModule(ctx)
            else -> null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            val modules = listOf(
                RecorderModule.NAME, UploadSchedulerModule.NAME, NativeDoctorVaultSpec.NAME,
                AudioPlayerModule.NAME, ReportCameraModule.NAME,
            )
            // className reuses the module name, and needsEagerInit false means each module is
            // built only when first requested.
            modules.associateWith { name ->
                ReactModuleInfo(
                    name = name,
                    className = name,
                    canOverrideExistingModule = false,
                    needsEagerInit = false,
                    isCxxModule = false,
                    isTurboModule = true,
                )
            }
        }
}
