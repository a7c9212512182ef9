/*
 * Declares each drawable as a DrawableResource that is built lazily and has one item pointing at a
 * file under the module's resource root. It also registers all of them by name for the collector
 * map. Each resource id has the form drawable:<name>, while the path keeps the file's own name and
 * extension, so compose_multiplatform points at compose-multiplatform.xml.
 */
package norvenex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix joined to every drawable path; it is the same root that Res.readBytes and Res.getUri
 * prepend.
 */
private const val MD: String = "composeResources/norvenex.shared.generated.resources/"

val Res.drawable.compose_multiplatform: DrawableResource by lazy {
    // The empty qualifier set makes this the one item used for every locale, theme and density.
    DrawableResource(
  "drawable:compose_multiplatform",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(
    setOf(),
    "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
}

val Res.drawable.edited_logo: DrawableResource by lazy {
    DrawableResource(
  "drawable:edited_logo",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(
    setOf(),
    "${MD}drawable/edited_logo.png", -1, -1),
    )
)
}

val Res.drawable.facebook: DrawableResource by lazy {
    DrawableResource(
  "drawable:facebook",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(
    setOf(),
    "${MD}drawable/facebook.png", -1, -1),
    )
)
}

val Res.drawable.instagram: DrawableResource by lazy {
    DrawableResource(
  "drawable:instagram",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(
    setOf(),
    "${MD}drawable/instagram.png", -1, -1),
    )
)
}

val Res.drawable.landing_bg: DrawableResource by lazy {
    DrawableResource(
  "drawable:landing_bg",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(
    setOf(),
    "${MD}drawable/landing_bg.png", -1, -1),
    )
)
}

val Res.drawable.logo: DrawableResource by lazy {
    DrawableResource(
  "drawable:logo",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(
    setOf(),
    "${MD}drawable/logo.png", -1, -1),
    )
)
}

val Res.drawable.tiktok: DrawableResource by lazy {
    DrawableResource(
  "drawable:tiktok",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(
    setOf(),
    "${MD}drawable/tiktok.png", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("edited_logo", Res.drawable.edited_logo)
  map.put("facebook", Res.drawable.facebook)
  map.put("instagram", Res.drawable.instagram)
  map.put("landing_bg", Res.drawable.landing_bg)
  map.put("logo", Res.drawable.logo)
  map.put("tiktok", Res.drawable.tiktok)
}
