/*
 * Declares five drawable resources as lazily created extensions on Res.drawable, each pointing at
 * one PNG under a shared resource prefix with an empty qualifier set. The collector puts them into
 * a map the caller supplies, keyed by bare name; the drawable lookup map on Res is filled this way
 * on first use.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package studio.quarilix.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Matches the prefix Res prepends in readBytes and getUri, so "${MD}drawable/laptop.png" is the
 * same path as Res.readBytes("drawable/laptop.png").
 */
private const val MD: String = "composeResources/studio.quarilix.generated.resources/"
/**
 * The id carries a "drawable:" prefix while the collector key is the bare name: key "desktop" maps
 * to id "drawable:desktop".
 */
internal val Res.drawable.desktop: DrawableResource by lazy {
      DrawableResource("drawable:desktop", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/desktop.png", -1, -1),
      ))
    }
internal val Res.drawable.handset: DrawableResource by lazy {
      DrawableResource("drawable:handset", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/handset.png", -1, -1),
      ))
    }
internal val Res.drawable.laptop: DrawableResource by lazy {
      DrawableResource("drawable:laptop", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/laptop.png", -1, -1),
      ))
    }
internal val Res.drawable.omnishare_brand: DrawableResource by lazy {
      DrawableResource("drawable:omnishare_brand", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/omnishare_brand.png", -1, -1),
      ))
    }
internal val Res.drawable.omnishare_devices: DrawableResource by lazy {
      DrawableResource("drawable:omnishare_devices", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/omnishare_devices.png", -1, -1),
      ))
    }

/**
 * Calling this again on the same map overwrites each key with the same resource rather than
 * duplicating it.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("desktop", Res.drawable.desktop)
  map.put("handset", Res.drawable.handset)
  map.put("laptop", Res.drawable.laptop)
  map.put("omnishare_brand", Res.drawable.omnishare_brand)
  map.put("omnishare_devices", Res.drawable.omnishare_devices)
}
