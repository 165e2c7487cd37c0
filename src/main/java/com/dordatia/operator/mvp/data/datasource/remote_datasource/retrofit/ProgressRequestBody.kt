package com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream

/**
 * A file body that reports the percent written (0..100) while it is sent.
 */
class ProgressRequestBody(
    private val file: File,
    private val mediaType: MediaType,
    private val progress: (Int) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val buffer = ByteArray(BUFFER_SIZE)
        var uploaded = 0L
        var lastPercent = -1
        FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                sink.write(buffer, 0, read)
                uploaded += read
                val percent = if (total > 0) (uploaded * 100 / total).toInt() else 100
                if (percent != lastPercent) {
                    lastPercent = percent
                    progress(percent)
                }
            }
        }
    }

    companion object {
        private const val BUFFER_SIZE = 8 * 1024
    }
}
