package com.dorrito.rsudabsensi.ui.theme.view

import kotlinx.serialization.Serializable

// The body of the portal's /api/version: {"version": "1.0"}.
@Serializable
data class VersionResponse(val version: String)
