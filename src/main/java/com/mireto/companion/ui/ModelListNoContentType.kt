/*
 * Gives every model list item a null content type.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.ModelSheetRows

internal val modelListNoContentType = { _: ModelSheetRows.Item -> null }
