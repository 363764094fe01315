/*
 * Possible results of an update check, passed to the update listener.
 */
package com.valtavik.template.bll

enum class AppUpdateStatus {
  UNKNOWN,
  UP_TO_DATE,
  UPDATE_AVAILABLE_FLEXIBLE,
  UPDATE_AVAILABLE_IMMEDIATE,
  MIGRATE_SELF_DIST_TO_PLAY_STORE,
}
