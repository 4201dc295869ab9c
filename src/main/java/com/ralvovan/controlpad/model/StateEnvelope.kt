/*
 * Pairs a type string with an optional ControlPadState payload.
 */
package com.ralvovan.controlpad.model

data class StateEnvelope(val type: String, val state: ControlPadState?)
