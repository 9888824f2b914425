/*
 * Two singleton failure cases, both catchable as IOException.
 */
package studio.quarilix.android

import java.io.IOException

public sealed class DeviceLinkFailure : IOException() {
    public data object Unavailable : DeviceLinkFailure()
    public data object Ended : DeviceLinkFailure()
}
