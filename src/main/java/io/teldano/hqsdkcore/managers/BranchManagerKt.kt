/*
 * Turns "bnc_no_value" into null and returns other values unchanged.
 */
@file:JvmName("BranchManagerKt")

package io.teldano.hqsdkcore.managers

internal fun String?.branchTrim() = if (this == "bnc_no_value") null else this
