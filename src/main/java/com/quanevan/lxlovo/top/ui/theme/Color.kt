package com.quanevan.lxlovo.top.ui.theme

import androidx.compose.ui.graphics.Color

/** The brand red, the same as R.color.lxlovo_primary, for places that draw outside the theme. */
val BrandRed = Color(0xFFC62828)
