/*
 * Res prepends one fixed resource-directory prefix in readBytes and getUri. Its empty nested
 * objects exist only as receivers for extension properties such as Res.drawable.laptop.
 */
package studio.quarilix.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/studio.quarilix.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/studio.quarilix.generated.resources/" + path)

  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
