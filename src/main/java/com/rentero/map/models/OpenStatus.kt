/*
 * Serializable three-way status; Unknown is declared first, at ordinal zero.
 */
package com.rentero.map.models

import kotlinx.serialization.Serializable

@Serializable
enum class OpenStatus {
    Unknown,

    Open,

    Closed
}
