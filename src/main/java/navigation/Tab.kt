package navigation

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.demo.LocalI18n
val Tab.title: String
  @Composable get() = LocalI18n.current.run {
    // Keep the marktr calls for gettext tools like xgettext
    marktr("Tools")
    marktr("Projects")
    marktr("Services")
    tr(this@title.name)
  }
