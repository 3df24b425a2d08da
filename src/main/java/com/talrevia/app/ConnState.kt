package com.talrevia.app

/** Connection lifecycle. */
enum class ConnState { OFF, CONNECTING, ONLINE }
