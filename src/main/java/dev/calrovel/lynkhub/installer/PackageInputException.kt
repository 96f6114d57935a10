/*
 * Exception type for installer failures, carrying a message and optional cause.
 */
package dev.calrovel.lynkhub.installer

class PackageInputException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
