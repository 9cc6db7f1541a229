package com.veltazo.player.tv

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory

// Prefers extension renderers and allows falling back to another decoder when one fails.
class TvRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    init {
        setEnableDecoderFallback(true)
        // Extension renderers are ordered ahead of built-in ones of the same type.
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER)
    }
}
