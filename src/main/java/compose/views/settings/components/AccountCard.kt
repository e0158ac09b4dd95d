/*
 * Renders the JetBrains Account and enterprise cards for a settings screen. AccountCard collects
 * the account list, login-attempt state and active account from the account manager and fades
 * between three cards: one for a login in progress, one for no active account, and one for the
 * signed-in account. The Troubleshoot link sets a saveable flag that collapses the accordion to
 * the troubleshooting card. There the user copies a manual-login URL and pastes a token, and
 * Dismiss or a successful token clears the flag again. The two enterprise cards draw nothing until
 * the enterprise config is non-null, and they offer a Leave button that opens a dialog unless an
 * admin-level config exists.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.feed.DataUrl

import components.CopyToClipboard

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.launch

import compose.components.Avatar
import compose.components.Link
import compose.components.LinkButton
import compose.components.Loader
import compose.components.decorations.FadeInOut
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.SecondaryText
import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings
import compose.components.layout.AccordionSwitch
import compose.components.layout.Card
import compose.components.layout.VerticalZebra

import jewel.Button
import jewel.ImageFromDataUrl
import jewel.Input
import jewel.unit

import unnamed.LINK_HOVER_COLOR

/**
 * Shown by AccountCard only when no login attempt is running and no account is active; the
 * description row holds the login and register links under the status text.
 */
@Composable
private fun AnonymousCard() {
  val accountManager = LocalAccountManager.current
  val jba = accountManager.jba
  val statisticsManager = LocalStatisticsManager.current
  val layout = LocalLayoutDirection.current
  val i18n = LocalI18n.current

  // Start and end padding are resolved from DefaultFieldPaddings for the current layout direction,
  // so right-to-left layouts swap them, while top and bottom are forced to zero; the other two
  // Field cards use the same padding.
  Field(
    paddings = PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(layout), bottom = 0.unit, end = DefaultFieldPaddings.calculateEndPadding(layout), top = 0.unit),
    description = {
      Row {
        // Login is marked external and its handler object is built from jba and the statistics
        // manager; registration instead carries a fixed URL alongside its own handler.
        Link(i18n.tr("Log in"), onClick = LoginAction(jba, statisticsManager), external = true)
        Spacer(Modifier.width(2.5.unit))
        Link(i18n.tr("Create an account"), url = "https://account.jetbrains.com/login", onClick = RegisterAction(statisticsManager))
      }
    }
  ) {
    // Same minimum height as the loader row in AuthenticatingCard, since both cards sit in one Box
    // in AccountCard and fade into each other.
    Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
      Text(i18n.tr("You are not logged in to JetBrains Account"))
    }
  }
}

/**
 * Shown while jba.authState holds a non-null attempt; onLoginCancel may be null and is handed,
 * with jba, to the cancel action, while onTroubleshootRequest goes through TroubleshootAction.
 */
@Composable
private fun AuthenticatingCard(onTroubleshootRequest: () -> Unit, onLoginCancel: (() -> Unit)? = null) {
  val jba = LocalAccountManager.current.jba
  val layout = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current

  Field(
    paddings = PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(layout), bottom = 0.unit, end = DefaultFieldPaddings.calculateEndPadding(layout), top = 0.unit),
    description = {
      Row {
        Link(i18n.tr("Troubleshoot…"), onClick = TroubleshootAction(statisticsManager, onTroubleshootRequest))
        Spacer(Modifier.width(2.5.unit))
        Link(i18n.tr("Cancel"), onClick = AuthenticatingCardCancelLogin(jba, onLoginCancel))
      }
    }
  ) {
    Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
      Loader(i18n.tr("Waiting for login in the default browser…"))
    }
  }
}

// True when the pointer position is over the text span tagged "copyButton".
internal fun TextLayoutResult?.copyButtonHovered(text: AnnotatedString, position: Offset): Boolean =
    this?.let { layout ->
      val offset = layout.getOffsetForPosition(position)

      // Maps the pointer to a character offset and asks for annotations at that collapsed range;
      // e.g. if the translated link spans offsets 0 to 9, offset 4 matches and offset 12 does not,
      // and a null layout (before the first onTextLayout) yields false.
      text.getStringAnnotations(offset, offset).firstOrNull { it.tag == "copyButton" } != null
    } ?: false

/**
 * Hover is detected on the whole Text and hit-tested against the tagged span using the last layout
 * stored by onTextLayout, so only the link part changes color, cursor and copy trigger.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
  val jba = LocalAccountManager.current.jba
  val layout = LocalLayoutDirection.current
  val i18n = LocalI18n.current

  // The typed token survives recreation via rememberSaveable, but the loader, layout and hover
  // states are plain remember and restart at their defaults.
  val textState = rememberSaveable { mutableStateOf("") }
  val loaderState = remember { mutableStateOf(false) }

  val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

  val linkColor = MaterialTheme.colors.secondary
  val linkHoverColor = LINK_HOVER_COLOR.current
  // Starts at the theme's secondary color as read on first composition; each pointer move then
  // resets it to the current link or hover color.
  val colorState = remember { mutableStateOf(linkColor) }
  val cursorState = remember { mutableStateOf(PointerIcon.Default) }
  // True at first; moves set it to whether the pointer is over the link, and a press on the link
  // turns it off.
  val copyButtonEnabledState = remember { mutableStateOf(true) }

  // Rebuilt on every composition so the span picks up colorState; the style and the annotation
  // cover only the translated link text, and the trailing sentence stays unstyled.
  val troubleshootText = buildAnnotatedString {
    withStyle(style = SpanStyle(color = colorState.value)) {
      pushStringAnnotation(tag = "copyButton", annotation = "copyButton")
      append(i18n.tr("Copy link"))
      pop()
    }
    append(" ")
    append(i18n.tr("and open it in browser to get authorization token"))
  }

  Field(
    paddings = PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(layout), bottom = 0.unit, end = DefaultFieldPaddings.calculateEndPadding(layout), top = 0.unit),
    label = {
      CopyToClipboard(copyButtonEnabledState.value) { copy ->
        Text(
          troubleshootText,
          Modifier
            .pointerHoverIcon(cursorState.value)
            .onPointerEvent(PointerEventType.Move) { event ->
              val hovered = layoutResult.value.copyButtonHovered(troubleshootText, event.changes.first().position)
              // Every move recomputes hover once and sets color, cursor and copy trigger together,
              // so the three never disagree.
              colorState.value = if (hovered) linkHoverColor else linkColor
              cursorState.value = if (hovered) PointerIcon.Hand else PointerIcon.Default
              copyButtonEnabledState.value = hovered
            }
            .onPointerEvent(PointerEventType.Press) { event ->
              if (layoutResult.value.copyButtonHovered(troubleshootText, event.changes.first().position)) {
                // Turns the copy trigger off before copying; the next hover over the link turns it
                // back on.
                copyButtonEnabledState.value = false
                // Restarts the login in manual mode, whose redirect page shows the token to paste,
                // and copies that attempt's URL.
                jba.cancelLogin()
                copy(jba.initiateLogin(true))
              }
            },
          onTextLayout = { layoutResult.value = it }
        )
      }
    },
    description = { LinkButton(i18n.tr("Dismiss"), enabled = !loaderState.value, onClick = remember(onTroubleshootEnd) { { onTroubleshootEnd() } }) }
  ) {
    // Kept saveable inside the content lambda, so an error mark survives recreation along with the
    // typed text.
    val errorState = rememberSaveable { mutableStateOf(false) }

    Input(
      textState.value,
      Modifier.width(TextFieldDefaults.MinWidth),
      label = i18n.tr("Authorization token"),
      isError = errorState.value,
      // A failed token marks the field as an error; the next edit clears it again, and blank input
      // starts no attempt. On success the card closes itself.
      onValueChange = TroubleshootingCardInputHandler(jba, onTroubleshootEnd, errorState, loaderState, textState)
    )

    // While loaderState is true the spinner fades in one unit to the right of the input and the
    // Dismiss link is disabled, so the card cannot be closed mid-attempt.
    FastFadeInOut(loaderState.value, Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically)) {
      Loader()
    }
  }
}

/**
 * modifier goes to the accordion and cardModifier only to the signed-in account card;
 * onLoginCancel is forwarded unchanged to AuthenticatingCard.
 */
@Composable
fun AccountCard(modifier: Modifier = Modifier, cardModifier: Modifier = Modifier, onLoginCancel: (() -> Unit)? = null) {
  val accountManager = LocalAccountManager.current
  val jba = accountManager.jba
  val osIntegrationManager = LocalOsIntegration.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  // Each collectAsState recomposes the card when its flow emits, so logins, logouts and switches
  // appear without other wiring.
  val accounts = jba.accounts.collectAsState().value
  val loginAttemptState = jba.authState.collectAsState()
  val activeAccount = jba.activeAccount.collectAsState().value
  // Saveable, so troubleshooting stays open across recreation; true collapses the accordion
  // because expanded is its negation.
  val troubleshootingState = rememberSaveable { mutableStateOf(false) }

  // TroubleshootingCard receives a callback remembered per state object, so it keeps the same
  // lambda across recompositions.
  AccordionSwitch(expanded = !troubleshootingState.value, modifier = modifier,
    expandedContent = { Box(Modifier.fillMaxWidth()) {
      // The three conditions exclude each other: a running attempt wins, otherwise the active
      // account picks the card; e.g. attempt null and account set shows only the third.
      FadeInOut(loginAttemptState.value != null) {
        AuthenticatingCard({ troubleshootingState.value = true }, onLoginCancel)
      }
      FadeInOut(loginAttemptState.value == null && activeAccount == null) { AnonymousCard() }
      FadeInOut(loginAttemptState.value == null && activeAccount != null) {
        // activeAccount is re-read inside the fading content, so a null value renders nothing
        // instead of a stale card.
        activeAccount?.let { account ->
          Card(
            name = { Text(account.fullName) },
            details = { SecondaryText(account.email) },
            modifier = cardModifier,
            icon = { Avatar(account.fullName) },
            addon = {
              Link(i18n.tr("Log out"), onClick = {
                statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGOUT, FusEnums.UIGenerator.MOUSE)
                jba.launch { jba.logout(account.id) }
              })
            },
            // One switch link per other signed-in account; none when there is only the active one.
            footer = accounts.filter { it.id != account.id }.takeIf { it.isNotEmpty() }?.let { others -> {
              VerticalZebra(1.unit) {
                // Switching is started with launchWithSession rather than launch, and each link
                // logs a SWITCH event before starting it.
                others.forEach { other ->
                  Link(i18n.tr("Switch to {{account}}", "account" to other.email), onClick = {
                    statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.MOUSE)
                    jba.launchWithSession { jba.switchAccount(other.id) }
                  })
                }
              }
            } }
          )
        }
      }
    }},
    collapsedContent = {
      TroubleshootingCard(remember(troubleshootingState) { { troubleshootingState.value = false } })
    }
  )
}

/**
 * Returns without drawing anything until solidConfig is non-null, and redraws when it changes
 * because the value is collected.
 */
@Composable
fun EnterpriseAccountCard(primary: ToolboxEnterpriseAccount) {
  val i18n = LocalI18n.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val config = enterpriseConfigManager.solidConfig.collectAsState().value ?: return

  val tryingToLeave = rememberSaveable { mutableStateOf(false) }
  // A blank full name falls back to the account id; e.g. an empty name with id "u42" shows "u42"
  // both as the title and on the avatar.
  val fullName = primary.fullName.ifEmpty { primary.id }

  Card(name = {
    Text(fullName)
  }, details = {
    Column {
      // Email is optional, and its bottom padding exists only when it is shown.
      primary.email?.let { SecondaryText(it, Modifier.padding(bottom = 1.unit)) }
      Row {
        // The logo image and the spacer sit in the same let, so a null logo URL removes both and
        // the company link starts flush.
        config.companyLogoUrl?.let { DataUrl(it) }?.let {
          ImageFromDataUrl(it, "Company logo", Modifier.height(2.unit))
          Spacer(Modifier.width(1.unit))
        }
        Link(config.companyName, url = config.tbeServerUrl)
      }
    }
  }, icon = {
    Avatar(fullName)
  }, addon = {
    if (!enterpriseConfigManager.hasAdminLevelConfig) {
      // Leave is offered only without an admin-level config; it just raises the saveable flag that
      // shows the dialog below.
      Button(text = i18n.tr("Leave…"), onClick = remember(tryingToLeave) { { tryingToLeave.value = true } })
    }
  })

  // The dialog stays composed while the flag is true; its dismiss callback ignores its argument
  // and clears the flag, so the Leave button can open it again.
  if (tryingToLeave.value) {
    LeavingEnterpriseDialog(primary, remember(tryingToLeave) { { _ -> tryingToLeave.value = false } })
  }
}

/**
 * Company-only variant of the card with the same config guard and Leave flow but no account
 * details; the logo is passed even when the URL is null.
 */
@Composable
fun EnterpriseCompanyCard() {
  val i18n = LocalI18n.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  // Collected, so the card appears when the config arrives and follows its changes.
  val config = enterpriseConfigManager.solidConfig.collectAsState().value ?: return

  val tryingToLeave = rememberSaveable { mutableStateOf(false) }

  Card(name = {
    Text(config.companyName)
  }, details = {
    Link(config.tbeServerUrl, url = config.tbeServerUrl)
  }, icon = {
    ImageFromDataUrl(config.companyLogoUrl?.let { DataUrl(it) }, "Company logo", Modifier.height(2.unit))
  }, addon = {
    if (!enterpriseConfigManager.hasAdminLevelConfig) {
      Button(text = i18n.tr("Leave…"), onClick = remember(tryingToLeave) { { tryingToLeave.value = true } })
    }
  })

  if (tryingToLeave.value) {
    // Unlike EnterpriseAccountCard, the dialog gets no account, only the dismiss callback.
    LeavingEnterpriseDialog(onDismissAction = remember(tryingToLeave) { { _ -> tryingToLeave.value = false } })
  }
}
