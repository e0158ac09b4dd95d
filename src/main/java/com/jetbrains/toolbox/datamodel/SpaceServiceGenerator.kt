/*
 * Generator whose instances are typed as SpaceServiceInstance.
 */
package com.jetbrains.toolbox.datamodel

interface SpaceServiceGenerator : ServiceGenerator<SpaceServiceInstance>
