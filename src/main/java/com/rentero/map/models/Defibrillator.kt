/*
 * Serializable defibrillator location and name, whose open status can be reassigned.
 */
package com.rentero.map.models

import kotlinx.serialization.Serializable

@Serializable
data class Defibrillator(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val name: String,
    var openStatus: OpenStatus
)
