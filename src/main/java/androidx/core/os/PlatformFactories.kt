/*
 * Wraps the constructors of several framework types (a media session, text-measurement parameters,
 * content info builders, and window-insets animations with their bounds) in static methods of one
 * object, each returning a new instance built from its arguments unchanged.
 */
package androidx.core.os

import android.content.ClipData
import android.content.Context
import android.graphics.Insets
import android.media.session.MediaSession
import android.os.Bundle
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

object PlatformFactories {
    /**
     * Empty body: a call does nothing except ensure this object has been initialized.
     */
    @JvmStatic
    fun ensureLoaded() {}

    @JvmStatic
    fun ensureLoadedAlternate() {}

    @JvmStatic
    fun newMediaSession(
        context: Context,
        tag: String,
        sessionInfo: Bundle?
    ): MediaSession {
        return MediaSession(context, tag, sessionInfo)
    }

    @JvmStatic
    fun newPrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    fun newContentInfoBuilder(clip: ClipData, source: Int): ContentInfo.Builder {
        return ContentInfo.Builder(clip, source)
    }

    @JvmStatic
    fun newContentInfoBuilderFrom(info: ContentInfo): ContentInfo.Builder {
        // Starts the builder from an existing ContentInfo rather than from a clip and source.
        return ContentInfo.Builder(info)
    }

    @JvmStatic
    fun newBounds(lowerBound: Insets, upperBound: Insets): WindowInsetsAnimation.Bounds {
        return WindowInsetsAnimation.Bounds(lowerBound, upperBound)
    }

    @JvmStatic
    fun newWindowInsetsAnimation(
        typeMask: Int,
        interpolator: Interpolator?,
        durationMillis: Long
    ): WindowInsetsAnimation {
        // A null interpolator is passed through as is.
        return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
    }
}
