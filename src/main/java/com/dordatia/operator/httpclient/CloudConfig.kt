package com.dordatia.operator.httpclient

/**
 * The one place the cloud address is read. Each client passes the base URL the code names; the
 * system property "cloud.base.url", when set, replaces it for every client (e.g. a local stand-in
 * server).
 */
object CloudConfig {
    const val PROPERTY = "cloud.base.url"

    /** The override, or the given default; always ending with "/". */
    @JvmStatic
    fun baseUrl(default: String): String {
        val url = System.getProperty(PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: default
        return if (url.endsWith("/")) url else "$url/"
    }

    /** A full URL on the cloud: [path] under baseUrl(default). */
    @JvmStatic
    fun url(default: String, path: String): String = baseUrl(default) + path.trimStart('/')
}
