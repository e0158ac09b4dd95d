package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager

import compose.jewel.SimpleHtmlView

/**
 * The end-user agreement as the agreement manager holds it (HTML), scrolling within its bounds.
 */
@Composable
fun EuaText(modifier: Modifier = Modifier, contentPadding: PaddingValues = PaddingValues()) {
    val endUserAgreementManager = LocalEndUserAgreementManager.current
    SimpleHtmlView(
        endUserAgreementManager.euaText,
        modifier.verticalScroll(rememberScrollState()).padding(contentPadding)
    )
}
