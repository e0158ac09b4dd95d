/*
 * Zero-argument callable that passes its fixed path to setNewPath when invoked.
 */
package compose.components.form

internal class PathInputSetPathAction(
    private val setNewPath: (String) -> Unit,
    private val path: String
) : Function0<Unit> {
    override fun invoke() {
        setNewPath(path)
    }
}
