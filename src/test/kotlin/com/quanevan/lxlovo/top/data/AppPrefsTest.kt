/*
 * Checks AppPrefs rules on the application context: how recent searches are trimmed and capped,
 * that the browser default never replaces a stored choice, and that clearing auth keeps every
 * other setting.
 */
package com.quanevan.lxlovo.top.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val prefs = AppPrefs(ApplicationProvider.getApplicationContext())

    @Test
    fun recentSearchesTrimDeduplicateCapAndClear() {
        // Input is trimmed and blank input is ignored. A duplicate that differs only in case
        // replaces the older entry, keeping the newer spelling.
        prefs.addRecentSearch("  kotlin ")
        prefs.addRecentSearch("   ")
        prefs.addRecentSearch("Kotlin")
        assertEquals(listOf("Kotlin"), prefs.recentSearches)
        (1..9).forEach { prefs.addRecentSearch("q$it") }
        assertEquals(8, prefs.recentSearches.size)
        assertEquals("q9", prefs.recentSearches.first())
        assertFalse("Kotlin" in prefs.recentSearches)
        prefs.clearRecentSearches()
        assertTrue(prefs.recentSearches.isEmpty())
    }

    @Test
    fun browserDefaultNeverOverwritesAStoredChoice() {
        assertFalse(prefs.hasBrowserPreference)
        // With no stored choice, the default is written; once the user sets a value,
        // applyBrowserDefault leaves it alone.
        prefs.applyBrowserDefault(false)
        assertFalse(prefs.useInAppBrowser)
        prefs.useInAppBrowser = true
        prefs.applyBrowserDefault(false)
        assertTrue(prefs.useInAppBrowser)
    }

    @Test
    fun clearAuthKeepsOtherSettings() {
        prefs.authToken = "t1"
        prefs.copyShareTitle = false
        prefs.addRecentSearch("x")
        // isLoggedIn follows whether a token is stored.
        assertTrue(prefs.isLoggedIn)
        prefs.clearAuth()
        assertNull(prefs.authToken)
        assertFalse(prefs.isLoggedIn)
        assertFalse(prefs.copyShareTitle)
        assertEquals(listOf("x"), prefs.recentSearches)
    }
}
