/*
 * Robolectric tests of LandingActivity, the launch screen that checks for updates and migration,
 * then location services and the location permission, before handing off to MainActivity. Each
 * test starts an UpdateServer serving the JSON files it names, builds the activity through its
 * full setup, and then either drives the dialog that comes up or awaits the next activity started.
 * Tests that must get past the location step grant fine location first, and every path that
 * succeeds ends by opening MainActivity with a lobby URL.
 */
package com.valtavik.template.presentation

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.valtavik.template.R
import com.valtavik.template.UpdateServer
import com.valtavik.template.app
import com.valtavik.template.awaitDialog
import com.valtavik.template.awaitStarted
import com.valtavik.template.message
import com.valtavik.template.nextStarted
import com.valtavik.template.press
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {
    /**
     * The server from the latest launch; the after hook closes only this one, so a test that
     * launches twice must close the first itself.
     */
    private var server: UpdateServer? = null

    @After
    fun stopServer() {
        server?.close()
    }

    /**
     * Builds app_version.json with the given minimum and latest versions. With the app at 8.0.2,
     * as the user agent checked in MainActivityTest shows, a minimum such as 8.1 forces a required
     * update, a latest such as 8.0.10 offers an optional one, and 8.0.0 with 8.0.2 needs none.
     * Since 8.0.10 counts as newer than 8.0.2, versions are compared part by part as numbers, not
     * as text.
     */
    private fun version(min: String, last: String) =
        """{"minVersion":"$min","lastVersion":"$last","updateMessage":"Version $last is out","lastVersionDownloadUrl":"http://localhost/c.apk"}"""

    /**
     * Starts a fresh UpdateServer serving only the given files, none by default, and returns the
     * activity after Robolectric has run it through create, start and resume. The default intent
     * is a plain launch with no data.
     */
    private fun launch(files: Map<String, String> = emptyMap(), intent: Intent = Intent(app, LandingActivity::class.java)): LandingActivity {
        server = UpdateServer(app, files)
        return Robolectric.buildActivity(LandingActivity::class.java, intent).setup().get()
    }

    /**
     * Takes the next started activity, waiting if needed, and checks that it is MainActivity with
     * the expected lobby URL in its argUrl extra.
     */
    private fun assertLobbyOpened(url: String) {
        val started = awaitStarted()
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(url, started.getStringExtra("argUrl"))
    }

    @Test
    fun deepLinkOnTheWebAppHostOpensTheLobbyWithIt() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val link = "https://casino.example.com/promotions?id=7"
        // A VIEW link on the web app's own host is passed on unchanged as the lobby URL, the
        // version label stays hidden, and the landing screen finishes itself.
        val activity = launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txt_version_info).visibility)
        assertLobbyOpened(link)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinkOnAnotherHostFallsBackToTheWebAppUrl() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A link to any other host is dropped, and the lobby opens at the configured web_app_url
        // instead.
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example.org/promotions")))
        assertLobbyOpened(app.getString(R.string.web_app_url))
    }

    @Test
    fun upToDateGoesOnToTheLobby() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Minimum and latest are both at or below the installed version, so no dialog appears.
        launch(mapOf("app_version.json" to version("8.0.0", "8.0.2")))
        assertLobbyOpened(app.getString(R.string.web_app_url))
    }

    @Test
    fun unreadableVersionFileGoesOnToTheLobby() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The file has no minVersion and no download fields; instead of showing a dialog, the
        // check lets the launch carry on.
        launch(mapOf("app_version.json" to """{"lastVersion":"9.0.0"}"""))
        assertLobbyOpened(app.getString(R.string.web_app_url))
    }

    @Test
    fun flexibleUpdateCanBeDeclined() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        launch(mapOf("app_version.json" to version("8.0.0", "8.0.10")))
        val dialog = awaitDialog("Update available", "Update")
        assertEquals("Version 8.0.10 is out", dialog.message())
        // The secondary button declines the optional update and continues to the lobby.
        dialog.press(R.id.btn_secondary)
        assertLobbyOpened(app.getString(R.string.web_app_url))
    }

    @Test
    fun backSkipsOnlyTheUpdateThatCanBeDeclined() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A minimum of 8.2 is above the installed version, so the update is required and back does
        // nothing. Idling the main looper runs any queued work first, so a start would already be
        // recorded when nextStarted is checked.
        launch(mapOf("app_version.json" to version("8.2", "8.2")))
        awaitDialog("Update required", "Update").onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(nextStarted())

        // launch overwrites the server field, so the first server has to be closed here.
        server?.close()
        launch(mapOf("app_version.json" to version("8.0.0", "8.0.10")))
        // On the optional dialog, back works like declining.
        awaitDialog("Update available", "Update").onBackPressed()
        assertLobbyOpened(app.getString(R.string.web_app_url))
    }

    @Test
    fun immediateUpdateDownloadsTheApkAndInstallsIt() {
        // No location permission is granted, yet the required-update dialog still comes up.
        val activity = launch(mapOf("app_version.json" to version("8.1", "8.1")))
        val dialog = awaitDialog("Update required", "Update")
        // The required dialog offers no way to decline.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_secondary).visibility)
        dialog.press()

        // Pressing Update queues exactly one DownloadManager request for lastVersionDownloadUrl,
        // saved as Casino.apk under Download, and shows the downloading toast.
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("http://localhost/c.apk", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/Download/Casino.apk"))
        assertEquals(app.getString(R.string.description_downloading_apk), ShadowToast.getTextOfLatestToast())

        // a device hands a receiver the context it was registered on
        shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
            .broadcastReceiver.onReceive(activity, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Once the completion broadcast arrives, the app starts a VIEW intent for the downloaded
        // Casino.apk, addressed through a provider authority rather than a file path.
        val install = awaitStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.example.mobile.casinoapp.provider", install.data?.authority)
        assertTrue(install.data.toString().endsWith("/Casino.apk"))
    }

    @Test
    fun migrationOpensTheStorePage() {
        // with the store installed, the AppsFlyer SDK binds to these services of it, which have no binder here
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.android.vending"
                nonLocalizedLabel = "Google Play Store"
            }
        })
        // migrationNeeded wins even though the version file needs no update, and the dialog points
        // the user to the store.
        launch(mapOf("app_migration.json" to """{"migrationNeeded":true}""", "app_version.json" to version("8.0.0", "8.0.2")))
        val dialog = awaitDialog("We have moved", "Go to store")
        assertEquals("Casino is now on Google Play. Please install it from the store.", dialog.message())
        dialog.press()
        // The dialog's button opens the app's store details page as a VIEW intent.
        val store = awaitStarted()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.startsWith("https://play.google.com/store/apps/details"))
    }

    @Test
    fun locationServicesOffOpensTheLocationSettings() {
        // With the GPS provider switched off, the services dialog appears even though no
        // permission was granted, and its button opens the system location-source settings.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        launch()
        awaitDialog("Location required", "Activate location services").press()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, awaitStarted().action)
    }

    @Test
    fun firstAskRequestsThePermissionAndAGrantOpensTheLobby() {
        // Nothing is granted and no first-ask flag is stored, so this counts as a first ask.
        val activity = launch()
        val dialog = awaitDialog("Location required", "Allow access")
        assertEquals(app.getString(R.string.dialog_message_request_location_all_the_time), dialog.message())
        dialog.press()
        val request = shadowOf(activity).lastRequestedPermission
        // The dialog's button requests fine location alone, with request code 8801.
        assertEquals(8801, request.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The shadow is granted as well, because calling the result callback alone does not change
        // what permission checks report.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(8801, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertLobbyOpened(app.getString(R.string.web_app_url))
    }

    @Test
    fun permanentlyDeniedOpensTheAppSettings() {
        // Stores the per-permission first-launch flag as false, with a synchronous commit before
        // launch, so the check sees an earlier ask. With no rationale to show, this counts as
        // permanently denied.
        app.getSharedPreferences("preference_permission", Context.MODE_PRIVATE).edit()
            .putBoolean("is_app_launched_first_time_$ACCESS_FINE_LOCATION", false).commit()
        launch()
        val dialog = awaitDialog("Location required", "Activate location services")
        assertEquals(app.getString(R.string.dialog_message_request_location_all_the_time_after_denied), dialog.message())
        dialog.press()
        val settings = awaitStarted()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The button opens this app's details page in system settings, addressed by a package URI.
        assertEquals("package:com.valtavik.template", settings.dataString)
    }
}
