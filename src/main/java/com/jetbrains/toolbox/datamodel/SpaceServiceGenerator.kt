package com.jetbrains.toolbox.datamodel

/**
 * One instance per logged-in Space account.
 */
interface SpaceServiceGenerator : ServiceGenerator<SpaceServiceInstance>
