/*
 * A serializable pair of a token and a Session.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(val token: String, val session: Session)
