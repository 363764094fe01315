/*
 * Fetches remote JSON on a background thread and reports an update status to an
 * UpdateStatusListener. A Retrofit service built from a string-resource URL first fetches a
 * migration file when the Play Store is present, and stops with MIGRATE_SELF_DIST_TO_PLAY_STORE if
 * migration is needed. Otherwise it fetches the version file, parses it and compares its minimum
 * and latest versions against the hard-coded 8.0.2. Request or parse failures are caught and
 * reported as UNKNOWN, and every listener call happens on the background thread.
 */
package com.valtavik.template.bll

import android.content.Context
import com.valtavik.template.R
import com.valtavik.template.dal.AppUpdateApiClient
import com.valtavik.template.dal.CasinoRetrofitWrapper
import com.valtavik.template.dal.RestErrorHandler
import com.valtavik.template.dal.converters.AppMigrationJsonParser
import com.valtavik.template.dal.converters.AppVersionInfoJsonParser
import com.valtavik.template.model.AppVersionInfo
import com.valtavik.template.utils.AppVersionComparator
import com.valtavik.template.utils.isPlayStoreInstalled

/** Checks for app updates and notifies the given [UpdateStatusListener]. */
class AppUpdateManager(private var listener: UpdateStatusListener) {

  /**
    * Checks for an app update and notifies the listener with the result.
    * NOTE: when in doubt the listener receives [AppUpdateStatus.UNKNOWN] as the status.
    */
  fun checkForUpdates(context: Context) {
    val baseUrl = context.getString(R.string.app_version_info_url)

    val apiService =
        CasinoRetrofitWrapper(baseUrl)
            .create(AppUpdateApiClient.AppUpdateApiService::class.java)

    // Network work runs on a new thread, so callers must switch to the main thread before touching
    // UI from the listener.
    Thread {
          // Changed only after both requests and parsing succeed, so the catch block reports
          // UNKNOWN for request or parse failures.
          var sentStatus: AppUpdateStatus = AppUpdateStatus.UNKNOWN
          try {
            // Without the Play Store the migration request is skipped and the version check runs
            // directly.
            if (context.isPlayStoreInstalled()) {
                val migrationResponse =
                    apiService
                        .getUpdateInfo(context.getString(R.string.app_migration_file_name))
                        ?.execute()
                RestErrorHandler.assertForErrors(migrationResponse)
                // A null response or body makes !! throw, which the catch turns into an UNKNOWN
                // report.
                val migrationObject = migrationResponse!!.body()!!
                val migrationInfo = AppMigrationJsonParser.isMigrationNeeded(migrationObject.asJsonObject)
                if (migrationInfo) {
                  // Returning here skips the version-file request entirely.
                  return@Thread listener.onStatusRetrieved(AppUpdateStatus.MIGRATE_SELF_DIST_TO_PLAY_STORE, null)
              }
            }
              val response =
                  apiService
                      .getUpdateInfo(context.getString(R.string.app_version_file_name))
                      ?.execute()
              RestErrorHandler.assertForErrors(response)
              val jsonObject = response!!.body()!!.asJsonObject
              val versionInfo = AppVersionInfoJsonParser.fromJson(jsonObject)
              if (versionInfo == null) {
                  sentStatus = AppUpdateStatus.UNKNOWN
                  return@Thread listener.onStatusRetrieved(sentStatus, null)
              } else {
                  // A minVersion that the comparator ranks above 8.0.2 forces an immediate update.
                  // Otherwise a lastVersion ranked above it gives a flexible update, so min 8.0.0
                  // with last 8.1.0 gives FLEXIBLE.
                  if (AppVersionComparator.versionCompare(versionInfo.minVersion, "8.0.2") == 1) {
                      sentStatus = AppUpdateStatus.UPDATE_AVAILABLE_IMMEDIATE
                  } else if (AppVersionComparator.versionCompare(versionInfo.lastVersion, "8.0.2") == 1) {
                      sentStatus = AppUpdateStatus.UPDATE_AVAILABLE_FLEXIBLE
                  } else {
                      sentStatus = AppUpdateStatus.UP_TO_DATE
                  }
              }
              return@Thread listener.onStatusRetrieved(sentStatus, versionInfo)
          } catch (e: Exception) {
              return@Thread listener.onStatusRetrieved(sentStatus, null)
          }
        }
        .start()
  }

  /**
   * versionInfo is non-null only when the status came from a successfully parsed version file.
   */
  interface UpdateStatusListener {
    fun onStatusRetrieved(status: AppUpdateStatus, versionInfo: AppVersionInfo?)
  }
}
