package dev.calrovel.lynkhub.installer

enum class AdbFailureKind {
    TIMEOUT,
    CONNECTION_REFUSED,
    UNREACHABLE,
    UNKNOWN_HOST,
    CONNECTION_RESET,
    CONNECTION_CLOSED,
    CONNECT_FAILED,
    SOCKET_ERROR,
    NO_RESPONSE,
    OTHER,
}
