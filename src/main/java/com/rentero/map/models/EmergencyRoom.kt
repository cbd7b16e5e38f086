/*
 * Serializable record of one emergency room: identifier, coordinates and display name.
 */
package com.rentero.map.models

import kotlinx.serialization.Serializable

@Serializable
data class EmergencyRoom(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val name: String
)
