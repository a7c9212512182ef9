/*
 * Builds maps from each resource's name to the resource, one map per resource kind. Each map is
 * filled once, on its first read, and then kept.
 */
package norvenex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val result = mutableMapOf<String, DrawableResource>()

    // Adds every drawable from the commonMain drawable file, keyed by its bare name, such as logo.
    _collectCommonMainDrawable0Resources(result)

    return@lazy result
}

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    // No collector is called here, so this map stays empty; the string array, plural and font maps
    // below are the same.
    val result = mutableMapOf<String, StringResource>()

    return@lazy result
}

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val result = mutableMapOf<String, StringArrayResource>()

    return@lazy result
}

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val result = mutableMapOf<String, PluralStringResource>()

    return@lazy result
}

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    val result = mutableMapOf<String, FontResource>()

    return@lazy result
}
