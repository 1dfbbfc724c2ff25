/*
 * Gives every provider bar source the same null content type.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.ModelSheetRows

private val providerBarNoContentType = { _: ModelSheetRows.Source -> null }
