/*
 * Renders the body of an account card inside an animated-visibility scope. When an active account
 * exists, it builds one Card from header, avatar, details and actions pieces, plus an optional
 * section of links for switching to the other accounts. Each call works out the display name and
 * the list of other accounts once, then passes them to the helper lambdas. Each switch link logs a
 * UI statistics event before it switches accounts inside the provider's session. Trace events are
 * opened and closed in matched pairs whenever tracing is active.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import compose.components.layout.Card
import compose.components.layout.VerticalZebra
import compose.components.layout.VerticalZebraScope
import jewel.getUnit
import name.kropp.kotlinx.gettext.I18n

/**
 * Used as a composable lambda taking the visibility scope, a Composer and change flags; dirty
 * holds outer change flags that are shifted and merged into the flags passed to Card.
 */
@Suppress("ktlint:standard:function-naming")
internal class AccountCardFadeInContent(
    private val activeAccount: JetBrainsAccount?,
    private val accounts: List<JetBrainsAccount>,
    private val cardModifier: Modifier,
    private val dirty: Int,
    private val i18n: I18n,
    private val osIntegrationManager: OSIntegrationManager,
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
) : Function3<AnimatedVisibilityScope, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedVisibilityScope,
        composer: Composer?,
        changed: Int,
    ) {
        run {
            if (isTraceInProgress()) {
                traceEventStart(
                    815425724,
                    changed,
                    -1,
                    "compose.views.settings.components.AccountCard.<anonymous>.<anonymous>.<anonymous> (AccountCard.kt:295)",
                )
            }

            // With no active account nothing is drawn, and the trace event opened above is closed
            // before returning so start and end stay paired.
            if (activeAccount == null) {
                if (isTraceInProgress()) {
                    traceEventEnd()
                }

                return
            }

            val email = activeAccount.email
            // An empty full name falls back to the e-mail; the chosen text is then trimmed
            val fullName =
                activeAccount.fullName.ifEmpty {
                    email
                }.trim()
            // Matching is by id, so only the active account is left out; if accounts holds nothing
            // else, the list is empty and the switch section is dropped.
            val otherAccounts = accounts.filter { it.id != activeAccount.id }

            // composer is force-unwrapped here, so a call with an active account and a null
            // Composer throws; the header gets every account, while the details and actions get
            // the active account's data.
            Card(
                composableLambda(
                    composer!!,
                    -1478973481,
                    true,
                    AccountCardHeader(
                        accounts,
                        fullName,
                        i18n,
                        osIntegrationManager,
                    ),
                ),
                composableLambda(
                    composer,
                    -2138039562,
                    true,
                    AccountCardAvatar(activeAccount),
                ),
                this@AccountCardFadeInContent.cardModifier,
                null,
                composableLambda(composer, 854246139, true, AccountCardDetails(fullName, email)),
                composableLambda(
                    composer,
                    -479336590,
                    true,
                    AccountCardActions(this@AccountCardFadeInContent.i18n, this@AccountCardFadeInContent.jba, this@AccountCardFadeInContent.statisticsManager, activeAccount),
                ),
                if (otherAccounts.isEmpty()) {
                    // Passing null gives Card no extra section, so a single-account user sees no
                    // switch links.
                    null
                } else {
                    composableLambda(composer, 1674109573, true, lambda@{ _: ColumnScope, composer: Composer?, changed: Int ->
                        run {
                            // When the change flags show no input change and the composer is
                            // skipping, the section reuses its previous content and returns early
                            // without opening a trace event.
                            if ((changed and 0x51) == 16 && composer!!.skipping) {
                                composer.skipToGroupEnd()
                                return@lambda Unit
                            }

                            if (isTraceInProgress()) {
                                traceEventStart(1674109573, changed, -1, "compose.views.settings.components.AccountCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountCard.kt:332)")
                            }

                            // The links sit in a VerticalZebra whose content lambda applies the
                            // same skip and trace pattern as the section around it.
                            VerticalZebra(
                                getUnit(1),
                                null,
                                null,
                                composableLambda(composer!!, 2128500277, true, zebra@{ _: VerticalZebraScope, composer: Composer?, changed: Int ->
                                    run {
                                        if ((changed and 0x51) == 16 && composer!!.skipping) {
                                            composer.skipToGroupEnd()
                                            return@zebra Unit
                                        }

                                        if (isTraceInProgress()) {
                                            traceEventStart(2128500277, changed, -1, "compose.views.settings.components.AccountCard.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountCard.kt:333)")
                                        }

                                        // Each remaining account yields one link, in the order of
                                        // the accounts list.
                                        otherAccounts.map { account ->
                                              val pairs = arrayOf("account" to account.email)

                                              val string =
                                                  i18n.tr(
                                                      "Switch to {{account}}",
                                                      *pairs,
                                                  )

                                              Link(
                                                  string,
                                                  null,
                                                  null,
                                                  {
                                                      // Runs on click: the SWITCH event is recorded first,
                                                      // then the switch is started.
                                                      statisticsManager.logger.log(
                                                          Fus.Counters.UI.jetBrainsAccount,
                                                          FusEnums.UIAction.SWITCH,
                                                          FusEnums.UIGenerator.MOUSE,
                                                      )
                                                      // The switch runs through launchWithSession using
                                                      // the id captured for this link, so each link
                                                      // switches to its own account.
                                                      jba.launchWithSession {
                                                          jba.switchAccount(account.id)
                                                      }
                                                  },
                                                  false,
                                                  null,
                                                  null,
                                                  null,
                                                  false,
                                                  composer,
                                                  0,
                                                  502,
                                              )
                                              Unit
                                          }

                                        // Closes the trace event for the zebra content after every
                                        // link has been emitted.
                                        if (isTraceInProgress()) {
                                            traceEventEnd()
                                        }

                                        return@zebra Unit
                                    }
                                }),
                                composer,
                                3072,
                                6,
                            )

                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }

                            return@lambda Unit
                        }
                    })
                },
                composer,
                0x36036 or (0x380 and (this@AccountCardFadeInContent.dirty shl 3)),
                8,
            )

            // Closes the trace event opened at the start of invoke on the path where the card was
            // drawn.
            if (isTraceInProgress()) {
                traceEventEnd()
            }

            return
        }
    }
}
