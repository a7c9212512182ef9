/*
 * Gives access to this module's resources by adding the shared resource root to a relative path
 * before reading its bytes or resolving its URI. Also holds empty objects that the generated
 * resource properties extend.
 */
package norvenex.shared.generated.resources

import java.io.IOException
import java.net.URISyntaxException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  // Paths are relative to this module's compose resources directory
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/norvenex.shared.generated.resources/" + path)

  @Throws(IOException::class, URISyntaxException::class)
  fun getUri(path: String): String =
      getResourceUri("composeResources/norvenex.shared.generated.resources/" + path)

  object string

  object array

  object plurals

  object font

  object drawable
}
