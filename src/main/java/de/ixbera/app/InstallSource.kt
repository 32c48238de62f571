package de.ixbera.app

/**
 * Liefert zurück, ob der übergebene Installer-Paketname [installer]
 * der des Play Store ist.
 */
object InstallSource {

    /**
     * A null installer never matches, so it counts as not installed from the Play Store.
     */
    fun isPlayInstaller(installer: String?): Boolean = installer == PLAY_STORE_PACKAGE

    private const val PLAY_STORE_PACKAGE = "com.android.vending"
}
