/*
 * Holds the host operating system's name and version from JVM system properties, read once on
 * first access to CURRENT.
 */
package io.github.jan.supabase

data class OSInformation(
    val name: String,
    val version: String?
){
    companion object {
        val CURRENT by lazy {
            try {
                getOSInformation()
            } catch(e: Exception) {
                // Any exception while reading the properties leaves CURRENT null for the rest of
                // the run.
                null
            }
        }
    }
}

private fun getOSInformation() = OSInformation(System.getProperty("os.name"), System.getProperty("os.version"))
