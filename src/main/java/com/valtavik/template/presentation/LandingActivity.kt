/*
 * The landing screen picks the web address to open, checks for an app update, then makes sure
 * location services are on and location permission is held before handing off to MainActivity.
 * onCreate resolves hostUrl from a deep link or the default resource. Each onResume starts a new
 * update check, whose status callback either shows an update dialog or moves on to
 * checkLocationServiceAvailability. That step either shows a dialog to open location settings or
 * goes to checkLocationPermissions, which branches by exact API level into a chain of permission
 * dialogs and system requests. Grants come back through onRequestPermissionsResult, and
 * launchCasinoLobby ends the chain by finishing this activity.
 */
package com.valtavik.template.presentation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.webkit.URLUtil
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.valtavik.template.R
import com.valtavik.template.bll.AppUpdateManager
import com.valtavik.template.bll.AppUpdateStatus
import com.valtavik.template.bll.AppUpdateStatus.MIGRATE_SELF_DIST_TO_PLAY_STORE
import com.valtavik.template.bll.AppUpdateStatus.UNKNOWN
import com.valtavik.template.bll.AppUpdateStatus.UPDATE_AVAILABLE_FLEXIBLE
import com.valtavik.template.bll.AppUpdateStatus.UPDATE_AVAILABLE_IMMEDIATE
import com.valtavik.template.bll.AppUpdateStatus.UP_TO_DATE
import com.valtavik.template.bll.DownloadApkController
import com.valtavik.template.model.AppVersionInfo
import com.valtavik.template.presentation.common.DialogThemed.Companion.OnOptionClickListener
import com.valtavik.template.presentation.dialogs.AppUpdateDialog
import com.valtavik.template.presentation.dialogs.LocationServicesDialog
import com.valtavik.template.utils.LocationUtils
import com.valtavik.template.utils.PermissionUtils
import com.valtavik.template.utils.PermissionUtils.PermissionAskListener

class LandingActivity : AppCompatActivity() {

    /**
     * Set in onCreate before onResume runs, so it is initialized before any callback can reach
     * launchCasinoLobby, which reads it.
     */
    private lateinit var hostUrl: String
    /**
     * Once false, checkLocationPermissions skips every check and launches directly. The request
     * dialogs set it to false when they handle a permanently denied case; on API 30 this happens
     * only when the user confirms.
     */
    private var isFirstPermissionAsk = true
    /**
     * Gates the API 30 first-part dialog so it is offered only until a foreground request result
     * has come back.
     */
    private var isFirstPermissionAskAPI30 = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_landing)
        checkForDeepLinkOverride()
        displayVersionInfo()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from settings, the download or a permission prompt
        // restarts the whole update, location and permission chain.
        checkForUpdates()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first entry of grantResults is read, so a request counts as granted when
            // its first permission is granted.
            when (requestCode) {
                // Foreground location permission
                LocationUtils.REQUEST_CODE_LOCATION_PERMISSION -> launchCasinoLobby()
                // First part of the API 30 flow, whose request shares the API 29 code; background
                // location still has to be asked
                LocationUtils.REQUEST_CODE_LOCATION_PERMISSION_API_29 -> {
                    // Clearing the flag keeps checkLocationPermissionsForAPI30 from offering the
                    // first-part dialog again on a later pass.
                    isFirstPermissionAskAPI30 = false
                    // Below R, this branch ends after clearing the flag and does not launch
                    // anything.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        PermissionUtils.checkPermission(this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            object : PermissionAskListener {
                                override fun onPermissionGranted() {
                                    launchCasinoLobby()
                                }

                                override fun onPermissionRequest() {
                                    showDialogRequestLocationPermissionApi30(false)
                                }

                                override fun onPermissionPreviouslyDenied() {
                                    showDialogRequestLocationPermissionApi30(true)
                                }

                                override fun onPermissionDisabled() {
                                    showDialogRequestLocationPermissionApi30(true)
                                }
                            })
                    }
                }
                // Background location, the second part of the API 30 flow
                LocationUtils.REQUEST_CODE_LOCATION_PERMISSION_API_30 -> launchCasinoLobby()
            }
        } else {
            // Outside API 30 a denial shows nothing here. The chain only restarts on the next
            // resume.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                // With the flag cleared, a later pass with foreground location still missing shows
                // nothing. The dialog below, passed true, sends the user to app settings.
                isFirstPermissionAskAPI30 = false
                showDialogRequestLocationPermissionApi30(true)
            }
        }
    }

    private fun checkForDeepLinkOverride() {
        val action: String? = intent?.action
        val data: Uri? = intent?.data
        try {
            if (action == Intent.ACTION_VIEW && data != null && URLUtil.isValidUrl(data.toString()) && Patterns.WEB_URL.matcher(
                    data.toString()
                ).matches() && hasWebAppHost(data)
            ) {
                hostUrl = data.toString()
            } else {
                hostUrl = getString(R.string.web_app_url)
            }
        } catch (e: Exception) {
            hostUrl = getString(R.string.web_app_url)
        }
    }

    /**
     * Compares hosts only, ignoring case; scheme, port and path are not checked. A default URL
     * without a host makes every link fail, so the default is used, and a null host on data also
     * gives false.
     */
    private fun hasWebAppHost(data: Uri): Boolean {
        val expectedHost = Uri.parse(getString(R.string.web_app_url)).host ?: return false
        return data.host.equals(expectedHost, ignoreCase = true)
    }

    /**
     * The version text view is only hidden here; nothing is written into it.
     */
    private fun displayVersionInfo() {
        val txtVersionInfo: TextView = findViewById(R.id.txt_version_info)
        txtVersionInfo.visibility = View.GONE
    }

    /**
     * A new manager is built on each call. With non-null version info, the two update statuses
     * show a self-distribution dialog; otherwise every status except the store migration goes on
     * to the location checks. The migration dialog's secondary button does nothing, so the chain
     * stops there until the next resume.
     */
    private fun checkForUpdates() {
        val updateManager =
            AppUpdateManager(object : AppUpdateManager.UpdateStatusListener {
                override fun onStatusRetrieved(status: AppUpdateStatus, versionInfo: AppVersionInfo?) {
                    when (status) {
                        UPDATE_AVAILABLE_FLEXIBLE -> {
                            if (versionInfo != null) {
                                showDialogFlexibleUpdateSelfDist(versionInfo)
                            } else checkLocationServiceAvailability()
                        }
                        UPDATE_AVAILABLE_IMMEDIATE -> {
                            if (versionInfo != null) showDialogForcedUpdateSelfDist(versionInfo)
                            else checkLocationServiceAvailability()
                        }
                        MIGRATE_SELF_DIST_TO_PLAY_STORE -> {
                            showDialogForcedUpdatePlayStore()
                        }
                        UNKNOWN -> checkLocationServiceAvailability()
                        UP_TO_DATE -> checkLocationServiceAvailability()
                    }
                }
            })

        updateManager.checkForUpdates(this)
    }

    /**
     * Only the primary button acts; the secondary leaves the user on this screen with no further
     * step.
     */
    private fun showDialogForcedUpdatePlayStore() {
        AppUpdateDialog.displayImmediateUpdatePlayStoreDialog(this, object : OnOptionClickListener {
            override fun onButtonPrimaryPressed() {
                openPlayStorePage()
            }

            override fun onButtonSecondaryPressed() {}
        })
    }

    /**
     * The primary button starts the APK download and does not continue the chain; the secondary
     * skips the update and goes on to the location checks.
     */
    private fun showDialogForcedUpdateSelfDist(versionInfo: AppVersionInfo) {
        AppUpdateDialog.displayImmediateUpdateDialog(this, object : OnOptionClickListener {
            override fun onButtonPrimaryPressed() {
                downloadAPK(versionInfo)
            }

            override fun onButtonSecondaryPressed() {
                checkLocationServiceAvailability()
            }
        })
    }

    /**
     * Same button handling as the forced variant, but the dialog also receives versionInfo.
     */
    private fun showDialogFlexibleUpdateSelfDist(versionInfo: AppVersionInfo) {
        AppUpdateDialog.displayFlexibleUpdateDialog(this, versionInfo, object : OnOptionClickListener {
            override fun onButtonPrimaryPressed() {
                downloadAPK(versionInfo)
            }

            override fun onButtonSecondaryPressed() {
                checkLocationServiceAvailability()
            }
        })
    }

    /**
     * Dispatches on exact API levels: 29 and 30 have their own flows, and every other level,
     * including those above 30, uses the plain fine-location check.
     */
    private fun checkLocationPermissions() {
        if (isFirstPermissionAsk) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                checkLocationPermissionsForAPI29()
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                checkLocationPermissionsForAPI30()
            } else checkLocationPermissionsForAPI28AndBelow()
        } else launchCasinoLobby()
    }

    /**
     * Each listener outcome maps to one step. A grant launches, a first request shows the asking
     * dialog, and a previous denial or a disabled permission shows the settings variant.
     */
    private fun checkLocationPermissionsForAPI28AndBelow() {
        PermissionUtils.checkPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION,
            object : PermissionAskListener {
                override fun onPermissionGranted() {
                    launchCasinoLobby()
                }

                override fun onPermissionRequest() {
                    showDialogRequestLocationPermission(false)
                }

                override fun onPermissionPreviouslyDenied() {
                    showDialogRequestLocationPermission(true)
                }

                override fun onPermissionDisabled() {
                    showDialogRequestLocationPermission(true)
                }
            })
    }

    /**
     * Same mapping as the API 28 flow, but the asking dialog triggers the API 29 request.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun checkLocationPermissionsForAPI29() {
        PermissionUtils.checkPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION,
            object : PermissionAskListener {
                override fun onPermissionGranted() {
                    launchCasinoLobby()
                }

                override fun onPermissionRequest() {
                    showDialogRequestLocationPermissionApi29(false)
                }

                override fun onPermissionPreviouslyDenied() {
                    showDialogRequestLocationPermissionApi29(true)
                }

                override fun onPermissionDisabled() {
                    showDialogRequestLocationPermissionApi29(true)
                }
            })
    }

    /**
     * Foreground location is checked first. When it is missing, the first-part dialog appears only
     * while isFirstPermissionAskAPI30 is true; otherwise nothing happens. With foreground granted,
     * background location is checked using the same outcome mapping as the other flows.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun checkLocationPermissionsForAPI30() {
        if (!LocationUtils.isLocationPermissionGrantedAPI29(this)) {
            if (isFirstPermissionAskAPI30) {
                showDialogRequestLocationPermissionApi30FirstPart()
            }
        } else {
            PermissionUtils.checkPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                object : PermissionAskListener {
                    override fun onPermissionGranted() {
                        launchCasinoLobby()
                    }

                    override fun onPermissionRequest() {
                        showDialogRequestLocationPermissionApi30(false)
                    }

                    override fun onPermissionPreviouslyDenied() {
                        showDialogRequestLocationPermissionApi30(true)
                    }

                    override fun onPermissionDisabled() {
                        showDialogRequestLocationPermissionApi30(true)
                    }
                })
        }
    }

    /**
     * The flag is set when the dialog is shown, before the user answers: true for a plain request,
     * false for a permanent denial. The primary button opens app settings when the permission is
     * permanently denied; otherwise it requests the permission, whose result returns through
     * onRequestPermissionsResult.
     */
    private fun showDialogRequestLocationPermission(isPermissionPermanentlyDenied: Boolean) {
        isFirstPermissionAsk = !isPermissionPermanentlyDenied
        LocationServicesDialog.displayPermissionRequestDialog(this,
            isPermissionPermanentlyDenied,
            object : OnOptionClickListener {
                override fun onButtonPrimaryPressed() {
                    if (isPermissionPermanentlyDenied) {
                        PermissionUtils.openAppSettings(this@LandingActivity)
                    } else {
                        LocationUtils.requestLocationPermission(this@LandingActivity)
                    }
                }

                override fun onButtonSecondaryPressed() {}
            })
    }

    /**
     * Same as showDialogRequestLocationPermission, except that the request goes through the API 29
     * call.
     */
    private fun showDialogRequestLocationPermissionApi29(isPermissionPermanentlyDenied: Boolean) {
        isFirstPermissionAsk = !isPermissionPermanentlyDenied
        LocationServicesDialog.displayPermissionRequestDialog(this,
            isPermissionPermanentlyDenied,
            object : OnOptionClickListener {
                override fun onButtonPrimaryPressed() {
                    if (isPermissionPermanentlyDenied) {
                        PermissionUtils.openAppSettings(this@LandingActivity)
                    } else {
                        LocationUtils.requestLocationPermissionAPI29(this@LandingActivity)
                    }
                }

                override fun onButtonSecondaryPressed() {}
            })
    }

    /**
     * Always presented as a plain request, and it changes neither flag.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun showDialogRequestLocationPermissionApi30FirstPart() {
        LocationServicesDialog.displayPermissionRequestDialog(this,
            false,
            object : OnOptionClickListener {
                override fun onButtonPrimaryPressed() {
                    LocationUtils.requestLocationPermissionAPI30FirstPart(this@LandingActivity)
                }

                override fun onButtonSecondaryPressed() {}
            })
    }

    /**
     * Unlike the other request dialogs, this one changes isFirstPermissionAsk only when the
     * primary button is pressed, so dismissing it leaves the next pass to check again.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun showDialogRequestLocationPermissionApi30(isPermissionPermanentlyDenied: Boolean) {
        LocationServicesDialog.displayPermissionRequestDialog(this,
            isPermissionPermanentlyDenied,
            object : OnOptionClickListener {
                override fun onButtonPrimaryPressed() {
                    isFirstPermissionAsk = !isPermissionPermanentlyDenied
                    if (isPermissionPermanentlyDenied) {
                        PermissionUtils.openAppSettings(this@LandingActivity)
                    } else {
                        LocationUtils.requestLocationPermissionAPI30(this@LandingActivity)
                    }
                }

                override fun onButtonSecondaryPressed() {}
            })
    }

    /**
     * Location services are checked before permissions. If they are off, the settings dialog is
     * shown, and the chain waits for the next resume to rerun from the update check.
     */
    private fun checkLocationServiceAvailability() {
        if (!LocationUtils.isLocationEnabled(this)) {
            LocationServicesDialog.displayLocationEnableDialog(this, object : OnOptionClickListener {
                override fun onButtonPrimaryPressed() {
                    LocationUtils.openLocationSettings(this@LandingActivity)
                }

                override fun onButtonSecondaryPressed() {}
            })
        } else {
            checkLocationPermissions()
        }
    }

    /**
     * Hands the download URL to DownloadApkController and returns. The landing screen stays open,
     * and no location or permission check follows.
     */
    private fun downloadAPK(versionInfo: AppVersionInfo) {
        val downloadApk = DownloadApkController(this, versionInfo.lastVersionDownloadUrl)
        downloadApk.enqueueDownload()
    }

    /**
     * Opens the store listing through whichever app handles ACTION_VIEW for this address.
     */
    private fun openPlayStorePage() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.casinoapp")
            )
        )
    }

    /**
     * finish removes this screen from the back stack, so Back from MainActivity does not return
     * here.
     */
    private fun launchCasinoLobby() {
        MainActivity.start(this, hostUrl)
        finish()
    }
}
