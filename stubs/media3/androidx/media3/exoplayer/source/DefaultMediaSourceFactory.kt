// Stand-in for androidx.media3.exoplayer.source, which no registry here serves: only the members this
// app calls.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource

class MediaSource internal constructor(internal val mediaItem: MediaItem, internal val factory: DefaultHttpDataSource.Factory)

class DefaultMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) {
    fun createMediaSource(mediaItem: MediaItem) = MediaSource(mediaItem, dataSourceFactory as DefaultHttpDataSource.Factory)
}
