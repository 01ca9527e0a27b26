/*
 * Registers each app by name in a shared map, a new one replacing any of that name; getInstance
 * throws IllegalStateException once the name is gone.
 */
package appcore

// A named app, registered when it is made.
class AppInstance(val name: String) {
    init {
        synchronized(apps) { apps[name] = this }
    }

    fun delete() {
        synchronized(apps) { apps.remove(name) }
    }

    companion object {
        private val apps = HashMap<String, AppInstance>()

        fun getInstance(name: String): AppInstance =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("App $name doesn't exist")
    }
}
