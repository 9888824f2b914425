/*
 * Exposes name-keyed maps of each resource kind as extension properties on Res, each backed by one
 * lazy delegate shared by all callers. Only the drawable map is filled, by the collector declared
 * alongside the drawables; the string, string-array, plural and font maps are created empty and
 * nothing here adds to them.
 */
package studio.quarilix.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Built on first access, under lazy's default synchronized mode, by passing a fresh map to the
 * drawable collector.
 */
@OptIn(InternalResourceApi::class)
private val allDrawableResourcesDelegate = lazy { mutableMapOf<String, DrawableResource>().apply { _collectCommonMainDrawable0Resources(this) } }
/**
 * Typed as a read-only Map, so callers cannot add entries through this property.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> get() =
    allDrawableResourcesDelegate.value
/**
 * Stays empty.
 */
private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>() }
internal val Res.allStringResources: Map<String, StringResource> get() =
    allStringResourcesDelegate.value
private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>() }
internal val Res.allStringArrayResources: Map<String, StringArrayResource> get() =
    allStringArrayResourcesDelegate.value
private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>() }
internal val Res.allPluralStringResources: Map<String, PluralStringResource> get() =
    allPluralStringResourcesDelegate.value
private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>() }
internal val Res.allFontResources: Map<String, FontResource> get() =
    allFontResourcesDelegate.value
