package views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.jewel.SimpleHtmlView
import jewel.unit

/** The third-party software the program ships with (the third-party.html resource). */
@Composable
fun ThirdParty() {
    val html = remember {
        Thread.currentThread().contextClassLoader.getResourceAsStream("third-party.html")?.use { String(it.readAllBytes()) } ?: ""
    }
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(2.unit)) {
        SimpleHtmlView(html)
    }
}
