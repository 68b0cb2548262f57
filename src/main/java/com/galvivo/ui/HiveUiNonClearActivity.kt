package com.galvivo.ui

/**
 * HiveUiActivity launched when the intent asks to keep the background (IS_HIVE_UI_NOT_CLEAR_BACKGROUND);
 * the manifest gives it its own theme.
 */
class HiveUiNonClearActivity : HiveUiActivity()
