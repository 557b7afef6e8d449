package com.calnetia

/**
 * A when over ConnectionState that covers all three entries needs no else branch.
 */
enum class ConnectionState {
    Connected,
    Connecting,
    Disconnected
}
