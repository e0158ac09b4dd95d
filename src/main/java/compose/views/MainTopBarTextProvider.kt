/*
 * Chooses the top bar's update status text from the current checking state. It shows an underlined
 * what's-new label when an update is available, a checking message for any other state except up
 * to date, and an up-to-date message otherwise.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.CheckingForUpdatesStatus
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import name.kropp.kotlinx.gettext.I18n

internal class MainTopBarTextProvider(
    private val checkForUpdatesState: State<CheckingForUpdatesStatus>,
    private val selfUpdates: UpdateInfo,
    private val i18n: I18n,
    private val updateManager: UpdateManager,
    private val topAppBarTextStyle: TextStyle,
) {
    @Composable
    operator fun invoke() {
        // The branch order matters: UPDATE_AVAILABLE is tested first, so the second branch catches
        // every remaining status other than UP_TO_DATE. Reading the state's value here makes this
        // composable recompose when the status changes.
        when {
            checkForUpdatesState.value == CheckingForUpdatesStatus.UPDATE_AVAILABLE -> {
                selfUpdates.let {
                    // The underline colour comes from the update manager, not from the text style.
                    Text(
                        text = i18n.tr("What's new in version {{version}}", "version" to it.fullVersion),
                        style =
                            topAppBarTextStyle.upToDate.underline(
                                offset = 2.dp,
                                thickness = 1.dp,
                                color = updateManager.primaryColor,
                            ),
                    )
                }
            }

            checkForUpdatesState.value != CheckingForUpdatesStatus.UP_TO_DATE -> {
                Text(
                    text = i18n.tr("Checking for upgrades..."),
                    style = topAppBarTextStyle.upToDate,
                )
            }

            else -> {
                Text(
                    text = i18n.tr("Up to date"),
                    style = topAppBarTextStyle.upToDate,
                )
            }
        }
    }
}
