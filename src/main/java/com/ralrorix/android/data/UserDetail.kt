/*
 * Immutable record of a user's profile and credential values; source alone is non-null, so every
 * other field may be null.
 */
package com.ralrorix.android.data

data class UserDetail(
    val fullName: String?,
    val userName: String?,
    val source: String,
    val sourceId: String?,
    val email: String?,
    val password: String?,
    val profileImage: String?,
    val gender: String?,
    val yearOfBirth: String?,
    val country: String?,
    val accessToken: String?,
    val zipCode: String?
)
