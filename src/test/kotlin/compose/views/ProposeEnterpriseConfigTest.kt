/*
 * Checks the order of effects when a user accepts a proposed enterprise config from its modal. The
 * handler built by ProposeEnterpriseConfigAcceptInvitation runs once. A recording provider notes,
 * at each call, which config is stored and which modal state is showing. The expected record
 * requires the old account's logout to happen before the config is saved and while the proposal is
 * still open. It requires initiateLogin to happen only after the save, once the state is back to
 * Normal.
 */
package compose.views

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.TestSettingsManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.fake
import com.jetbrains.toolbox.accounts.tempDir
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import name.kropp.kotlinx.gettext.Gettext

class ProposeEnterpriseConfigTest {
    @Test
    fun `logging in from the proposal drops the old account, takes the config, closes the proposal, then starts the company login`() = runBlocking<Unit> {
        // The config file starts as an empty JSON object, and the expected calls show solidConfig
        // still null when logout runs.
        val config = EnterpriseConfigManagerImpl(fake(), File(tempDir(), "enterprise-config.json").apply { writeText("{}") })
        val ui = UIGlobalState()
        val invitations = EnterpriseInvitationManagerImpl(TestSettingsManager(), config, fake(), ui, Gettext.fallback)
        val json = """{"tbeServerUrl":"https://tbe.acme.example","companyName":"Acme"}""".toByteArray()
        // The same bytes give both the parsed config and the raw data that the suggestion keeps.
        val suggestion = ToolboxEnterpriseMachineConfigSuggestion(TbeMachineConfigFactory.fromConfigData(json), json)
        // The proposal modal must be showing beforehand, as the state in the expected logout entry
        // confirms.
        ui.state.value = UIModalState.CandidateEnterpriseConfig(suggestion)
        val calls = mutableListOf<String>()
        // Each call is recorded with its first argument, the stored server URL and the modal state
        // at that moment. initiateLogin answers with a login URL and every other method with Unit.
        val enterprise = fake<ToolboxEnterpriseAccountProvider> { method, args ->
            calls += "$method ${args.first()} config=${config.solidConfig.value?.tbeServerUrl} ${ui.state.value}"
            if (method == "initiateLogin") "https://tbe.acme.example/login" else Unit
        }
        val old = ToolboxEnterpriseAccount(id = "old", name = "Ann", tbeServerUrl = "https://old.example")

        ProposeEnterpriseConfigAcceptInvitation(old, enterprise, config, suggestion, invitations)(this)

        assertEquals(listOf(
            "logout old config=null Enterprise Join: https://tbe.acme.example",
            "initiateLogin ${suggestion.config} config=https://tbe.acme.example Normal",
        ), calls)
        // Reads the config back from disk, so this checks the saved file and not only the
        // in-memory state.
        assertEquals("https://tbe.acme.example", TbeMachineConfigFactory.fromConfigLocation(config.userConfigPath.toPath()).tbeServerUrl)
    }
}
