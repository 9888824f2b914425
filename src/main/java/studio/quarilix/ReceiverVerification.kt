/*
 * Outcomes of checking a receiver: still checking, verified or unavailable.
 */
package studio.quarilix

enum class ReceiverVerification { Checking, Verified, Unavailable }
