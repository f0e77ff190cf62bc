package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/** Result of opening a demo account: the new session and its token, as after a sign-in. */
@Serializable
data class DemoCreateResponse(val token: String, val session: Session)
