package com.mireto.companion.remote
