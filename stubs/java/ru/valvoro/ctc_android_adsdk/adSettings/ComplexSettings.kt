/*
 * Stand-in for the ad viewer settings of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.ctc_android_adsdk.adSettings

import android.content.Context

// Kotlin, as the callers build it with named arguments. Holds the values and nothing more.
class ComplexSettings(
    val initAdSettingsProperty: Any,
    val contextProvider: () -> Context,
    val onURLClick: ((String) -> Unit)?,
    val vastProcessingListener: VastProcessingListener,
    val vastViewOverlayTrackingListener: VastViewOverlayTrackingListener,
    val isTvPlayer: Boolean,
    val useMultiVast: Boolean,
    val canBeSkipped: Boolean,
    val vastAskConfirmation: Any?,
    val vastViewOverlayProducer: (() -> VastViewOverlay)?,
    val paramsFromAdEngine: Map<String, String>,
    val paramsFormParamsEndpoint: Map<String, String>,
    val userAgent: String,
    val isSoftwareAdRender: Boolean,
)
