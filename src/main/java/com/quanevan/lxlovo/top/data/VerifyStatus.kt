/*
 * Bundles badges and applications; beta defaults to enabled, ineligible and unowned.
 */
package com.quanevan.lxlovo.top.data

data class VerifyStatus(
    val certifications: List<Badge>,
    val applications: List<VerifyApplication>,
    val betaEnabled: Boolean = true,
    val betaEligible: Boolean = false,
    val betaOwned: Boolean = false,
)
