package com.mireto.companion.data

import java.util.UUID

/** A fresh random UUID string. */
fun newId(): String = UUID.randomUUID().toString()
