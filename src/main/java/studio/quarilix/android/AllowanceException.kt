/*
 * Carries an AllowanceFailure as an IOException so callers can read the mapped reason.
 */
package studio.quarilix.android

import java.io.IOException

class AllowanceException(val failure: AllowanceFailure) : IOException()
