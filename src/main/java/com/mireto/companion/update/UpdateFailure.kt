/*
 * Enumerates update failure kinds; UpdateAnalytics.reason turns each name into snake_case.
 */
package com.mireto.companion.update

enum class UpdateFailure {
    CheckFailed,
    Incomplete,
    StorageFull,
    DownloadFailed,
    NoPermission,
    InstallCanceled,
    Incompatible,
    Blocked,
    InstallFailed,
}
