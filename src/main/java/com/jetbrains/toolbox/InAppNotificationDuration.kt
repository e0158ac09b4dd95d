package com.jetbrains.toolbox

enum class InAppNotificationDuration {
  /**
   * Shown for a short time
   */
  Short,

  /**
   * Shown for a longer time
   */
  Long,

  /**
   * Notification that will be displayed indefinitely until user closes it, takes some action or the caller removes it
   * programmatically
   */
  Indefinite
}
