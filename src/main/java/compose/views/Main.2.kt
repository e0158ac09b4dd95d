/*
 * Renders one account entry as a row: an avatar followed by a column holding the display name
 * above the e-mail address. The avatar's size drives the layout, because each of the two text rows
 * is given half of its height, so together they span exactly the avatar.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import compose.components.Avatar
import compose.components.decorations.SecondaryText
import jewel.getBody3
import jewel.getUnit

@Composable
internal fun AccountDropdownItem(account: JetBrainsAccount) {
    // The e-mail is used both as the second text line and as the avatar's seed.
    val email = account.email
    // Accounts without a full name are shown by their e-mail address
    val userFullName = account.fullName.ifEmpty { email }
    // Four layout units; both text rows below derive their fixed height from this value.
    val avatarSize = getUnit(4)

    Row(
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(
            name = userFullName,
            seed = email,
            size = avatarSize,
        )
        Spacer(modifier = Modifier.width(getUnit(1.5)))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top-aligning this row and bottom-aligning the next pins the name to the avatar's top
            // edge and the e-mail to its bottom edge.
            Row(
                modifier = Modifier.height(avatarSize / 2),
                verticalAlignment = Alignment.Top,
            ) {
                // One line with an ellipsis keeps a long name inside the fixed half-height row.
                Text(
                    text = userFullName,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Row(
                modifier = Modifier.height(avatarSize / 2),
                verticalAlignment = Alignment.Bottom,
            ) {
                SecondaryText(
                    text = email,
                    style = MaterialTheme.typography.getBody3(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
