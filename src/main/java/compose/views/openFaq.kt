package compose.views

import com.jetbrains.toolbox.OSIntegrationManager

suspend fun openFaq(osIntegrationManager: OSIntegrationManager) {
    // Hands the FAQ address to the operating system to open.
    osIntegrationManager.openUrl("https://docs.example/app-faq")
}
