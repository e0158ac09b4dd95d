package compose.components

/** Where a connected service opens: the only way here is its web page in the browser. */
enum class Launcher { Browser }
