package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import compose.jewel.SimpleHtmlView

/** The end-user agreement (the eua.html resource), scrolling inside the given space. */
@Composable
fun EuaText(modifier: Modifier = Modifier, contentPadding: PaddingValues = PaddingValues(16.dp)) {
    Box(modifier.verticalScroll(rememberScrollState()).padding(contentPadding)) {
        SimpleHtmlView(LocalEndUserAgreementManager.current.euaText)
    }
}
