package jewel

import androidx.compose.runtime.Composable

/** Body text in the current style and colour. */
@Composable
fun Text(text: String) = androidx.compose.material.Text(text)
