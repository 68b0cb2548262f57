/*
 * Holds one process-wide StateManager, created when the companion loads, whose State carries an
 * atomic promotionShowing flag that starts false.
 */
package core.common.app.state

import java.util.concurrent.atomic.AtomicBoolean

/**
 * App-wide UI state shared between the SDK's parts (e.g. whether a promotion screen is up).
 */
class StateManager private constructor() {

    class State {
        val promotionShowing = AtomicBoolean(false)
    }

    val state = State()

    companion object {
        private val instance = StateManager()

        @JvmStatic
        fun getInstance(): StateManager = instance
    }
}
