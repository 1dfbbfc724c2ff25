package com.mireto.companion.data

/** A failed phone chat sync, with its status and optional error code. */
class SyncFailure(val status: Int, val code: String?) :
    Exception(
        "Phone chat sync failed ($status)"
    )
