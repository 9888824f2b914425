/*
 * Exception type carrying a message and optional cause for package failures.
 */
package studio.quarilix

class CablePackageException(message: String, cause: Throwable? = null) :
  Exception(message, cause)
