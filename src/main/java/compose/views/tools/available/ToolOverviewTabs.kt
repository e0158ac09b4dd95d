/*
 * Tabs of a tool's overview; declaration order sets the index each tab is selected by.
 */
package compose.views.tools.available

enum class ToolOverviewTabs {
    Overview,

    Versions
}
