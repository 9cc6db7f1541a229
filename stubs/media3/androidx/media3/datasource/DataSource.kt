// Stand-in for androidx.media3.datasource, which no registry here serves: only the members this app calls.
package androidx.media3.datasource

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

interface DataSource {
    interface Factory
}

interface HttpDataSource : DataSource {
    class InvalidResponseCodeException(val responseCode: Int, message: String?) : IOException("Response code: $responseCode $message")
}

class DefaultHttpDataSource {
    class Factory : DataSource.Factory {
        private var connectTimeoutMs = 8_000

        fun setConnectTimeoutMs(value: Int) = apply { connectTimeoutMs = value }

        /** Reads the whole resource; an HTTP status of 400 or more fails as InvalidResponseCodeException. */
        internal fun read(uri: String): String {
            val connection = URL(uri).openConnection()
            connection.connectTimeout = connectTimeoutMs
            if (connection is HttpURLConnection && connection.responseCode >= 400) {
                throw HttpDataSource.InvalidResponseCodeException(connection.responseCode, connection.responseMessage).also { connection.disconnect() }
            }
            return connection.getInputStream().use { String(it.readBytes()) }
        }
    }
}
