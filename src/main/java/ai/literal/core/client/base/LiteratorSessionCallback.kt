/*
 * Receives either a ready session or an error in getting one.
 */
package ai.literal.core.client.base

import ai.literal.core.model.Session

interface LiteratorSessionCallback {
    fun onSessionReady(session: Session)

    fun onSessionError(error: Throwable)
}
