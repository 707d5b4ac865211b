/*
 * Carries a message, two check flags, detail text and an appeal flag; reportId defaults to zero.
 */
package com.quanevan.lxlovo.top.data

data class ReportOutcome(
    val message: String,
    val aiChecked: Boolean,
    val aiPassed: Boolean,
    val detail: String,
    val canAppeal: Boolean,
    val reportId: Int = 0,
)
