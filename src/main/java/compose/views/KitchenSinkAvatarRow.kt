/*
 * Shows an Avatar beside two inputs, one for the name and one for the seed it is drawn from, so
 * the catalogue can preview avatars. Both inputs start from the active JetBrains Account, found by
 * matching the account list against the active id in settings, or else from a fallback identity.
 * The typed values drive the avatar.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalSettingsManager

import compose.components.Avatar

import jewel.Input
import jewel.Label
import jewel.getUnit

/**
 * Declared as a RowScope lambda value rather than a function, so it is invoked as
 * KitchenSinkAvatarRow() inside KitchenSinkRow's scope.
 */
val KitchenSinkAvatarRow: @Composable RowScope.() -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        val accountManager = LocalAccountManager.current
        val jba = accountManager.jba

        val settingsManager = LocalSettingsManager.current
        val settings = settingsManager.settings

        // The active account's id comes from settings, while the accounts themselves come from the
        // account manager.
        val currentAccountId = settings.value.jba.active
        // When no account id matches the active one, account is null and the fallback identity
        // below applies.
        val account = jba.accounts.value.filter { it.id == currentAccountId }.firstOrNull()
        // Fallback identity shown when no active account is signed in
        val fullName = account?.fullName?.trim() ?: "Jane Doe"
        // Unlike the name, the email is not trimmed; a missing account or a null email both give
        // the fallback.
        val email = account?.email ?: "jdoe@mail.example"

        // remember has no key, so the typed name survives later account or settings changes; it is
        // seeded only on first composition.
        var avatarName by remember { mutableStateOf(fullName) }
        var avatarSeed by remember { mutableStateOf(email) }

        // An input cleared to empty falls back to the account value, so the avatar never renders
        // from an empty name or seed.
        Avatar(
            avatarName.ifEmpty { fullName },
            seed = avatarSeed.ifEmpty { email },
        )

        // Two units separate the avatar from the inputs.
        Spacer(Modifier.width(getUnit(2)))

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Top) {
                // Label and input align by baseline so text lines up despite differing heights.
                Label("Name:", Modifier.alignByBaseline())
                // There is half a unit between label and field, and each field is a fixed 220 dp
                // wide.
                Spacer(Modifier.width(getUnit(0.5)))
                // The inline label shows the account value, so a cleared field still hints what
                // the avatar falls back to.
                Input(
                    avatarName,
                    onValueChange = { avatarName = it },
                    modifier = Modifier.alignByBaseline().width(220.dp),
                    inlineLabel = fullName,
                )
            }
            Spacer(Modifier.height(getUnit(0.5)))
            // The row's alignment is Top, but alignByBaseline on both children overrides it for
            // them.
            Row(verticalAlignment = Alignment.Top) {
                Label("Seed:", Modifier.alignByBaseline())
                Spacer(Modifier.width(getUnit(0.5)))
                // Laid out like the name row; the inline label shows the account email or the
                // fallback.
                Input(
                    avatarSeed,
                    onValueChange = { avatarSeed = it },
                    modifier = Modifier.alignByBaseline().width(220.dp),
                    inlineLabel = email
                )
            }
        }
    }
}
