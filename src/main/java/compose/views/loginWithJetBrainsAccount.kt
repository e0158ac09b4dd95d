package compose.views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

suspend fun loginWithJetBrainsAccount(statisticsManager: StatisticsManager, jetBrainsAccountProvider: JetBrainsAccountProvider) {
    // The login event is recorded before login starts, whatever its outcome.
    statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGIN, FusEnums.UIGenerator.MOUSE)
    jetBrainsAccountProvider.initiateLogin()
}
