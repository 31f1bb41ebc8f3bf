/*
 * Declares an empty singleton object with no members.
 */
package tools

object Placeholder
