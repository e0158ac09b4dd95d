/*
 * Supplies the default input-event delay, zero milliseconds, through a lambda.
 */
package jewel

internal val InputOnInputEventDelayDefault = { 0L }
