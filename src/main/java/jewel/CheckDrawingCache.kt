/*
 * Bundles a check path, a PathMeasure and a draw path, each newly created by default.
 */
package jewel

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

private class CheckDrawingCache(val checkPath: Path = Path(), val pathMeasure: PathMeasure = PathMeasure(), val pathToDraw: Path = Path())
