/*
 * Counts eligible transfer completions, capped at three, and requests an interstitial once the
 * count reaches three, the ad is ready and five minutes have passed since the last showing. Each
 * call returns a new value rather than mutating, and shown resets the count and records the time.
 */
package studio.quarilix.android

data class TransferInterstitialFrequency(
	val completed: Int = 0,
	val lastShownAt: Long? = null,
) {
	fun complete(now: Long, eligible: Boolean, ready: Boolean): Decision {
		if (!eligible) {
			return Decision(this, false)
		}
		// The cap keeps the count at 3, so later ready completions keep requesting until shown
		// resets it; ineligible ones leave it unchanged.
		val nextCompleted = (completed + 1).coerceAtMost(COMPLETIONS_PER_AD)
		// A null lastShownAt means no cooldown applies.
		val coolingDown = lastShownAt?.let { shown -> now - shown < COOLDOWN_MILLIS } ?: false
		val present = ready && nextCompleted == COMPLETIONS_PER_AD && !coolingDown
		return Decision(copy(completed = nextCompleted), present)
	}

	fun shown(now: Long): TransferInterstitialFrequency =
		TransferInterstitialFrequency(completed = 0, lastShownAt = now)

	data class Decision(
		val frequency: TransferInterstitialFrequency,
		val present: Boolean,
	)

	private companion object {
		const val COMPLETIONS_PER_AD = 3
		const val COOLDOWN_MILLIS = 5 * 60 * 1000L
	}
}
