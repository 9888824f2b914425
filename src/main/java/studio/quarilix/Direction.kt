/*
 * Two-valued enum marking a transfer as sending or receiving.
 */
package studio.quarilix

enum class Direction {
  Send,
  Receive,
}
