package de.ixbera.app

/**
 * Pure decision logic: decides which step the UI should take
 * next before the location permission is requested.
 */
object LocationDisclosure {

    enum class Step {
        NONE,
        SHOW_DISCLOSURE,
        REQUEST_PERMISSION,
    }

    /**
     * Returns the step the UI should take next, given the already-acknowledged
     * and already-granted state.
     */
    fun nextStep(acknowledged: Boolean, granted: Boolean): Step = when {
        // An existing grant wins even if the disclosure was never acknowledged. Otherwise the
        // disclosure must come before any permission request.
        granted -> Step.NONE
        !acknowledged -> Step.SHOW_DISCLOSURE
        else -> Step.REQUEST_PERMISSION
    }
}
