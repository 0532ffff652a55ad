@file:JvmName("LabmartWidgetsModuleKt")

package krd.labmart.widgets

/**
 * Renaming either constant orphans values already stored under the old name.
 */
const val PREFS = "labmart_widget"
const val SNAPSHOT_KEY = "snapshot"
