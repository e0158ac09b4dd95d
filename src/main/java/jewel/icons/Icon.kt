/*
 * Empty object that serves as the receiver for the icon extension properties.
 */
package jewel.icons

public object Icon
