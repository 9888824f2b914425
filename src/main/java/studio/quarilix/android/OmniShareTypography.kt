/*
 * Defines the app's Material 3 typography, with every role set in the Inter variable font. The
 * file-level opt-in is needed because FontVariation is an experimental text API. The Inter family
 * registers four weights that all point at one font resource. interStyle then turns a size, a line
 * height and a weight into each role's TextStyle.
 */
@file:OptIn(ExperimentalTextApi::class)

package studio.quarilix.android

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val Inter = FontFamily(
    listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold).map {
        // Each entry reuses the same file and sets its weight axis to the weight's number, so
        // SemiBold renders at 600 and Bold at 700.
        Font(
            resId = R.font.inter_variable,
            weight = it,
            variationSettings = FontVariation.Settings(FontVariation.weight(it.weight)),
        )
    },
)

// Material 3 roles set in Inter; sizes and line heights in sp, letter spacing zero throughout.
val OmniShareAndroidTypography = Typography(
    displayLarge = interStyle(57, 64),
    displayMedium = interStyle(45, 52),
    displaySmall = interStyle(36, 44),
    headlineLarge = interStyle(32, 40),
    headlineMedium = interStyle(28, 36),
    headlineSmall = interStyle(24, 32),
    titleLarge = interStyle(22, 28),
    titleMedium = interStyle(16, 20, FontWeight.Medium),
    titleSmall = interStyle(14, 18, FontWeight.Medium),
    bodyLarge = interStyle(16, 22),
    bodyMedium = interStyle(14, 20),
    bodySmall = interStyle(12, 16),
    labelLarge = interStyle(14, 18, FontWeight.Medium),
    labelMedium = interStyle(12, 16, FontWeight.Medium),
    labelSmall = interStyle(11, 14, FontWeight.Medium),
)

/**
 * Turning off font padding keeps the rendered height tied to lineHeight. For example,
 * interStyle(14, 18, FontWeight.Medium) yields 14sp Medium text on an 18sp line.
 */
private fun interStyle(size: Int, lineHeight: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = Inter,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
