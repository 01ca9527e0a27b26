package access

import app.dispatch.QueryClient

// Callers lock it with synchronized(provider).
class ClientProvider {
    /**
     * Null until ensureConfigured runs; read it under the same lock.
     */
    var client: QueryClient? = null
        private set

    // Creates the client once; a terminated client is not replaced.
    fun ensureConfigured() {
        if (client == null) client = QueryClient()
    }
}
