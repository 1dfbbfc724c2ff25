package com.mireto.companion.ui
