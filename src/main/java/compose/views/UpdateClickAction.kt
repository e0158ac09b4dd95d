package compose.views

import com.jetbrains.toolbox.UpdateManager
import kotlinx.coroutines.launch

/**
 * Click handler of the top app bar update button: runs the update in the
 * update manager's own scope.
 */
internal fun updateClickAction(updateManager: UpdateManager): () -> Unit = { updateManager.launch { updateManager.update(false) } }
