package jewel

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Semantics block that sets nothing, used to clear a radio button's semantics
private object EmptySemanticsBlock : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Being an object, every caller shares the same no-op block.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {}
}
