/*
 * Call phases, stored by name in the state column.
 */
package pl.solnolor.callmanager.core.store

enum class State {
    RINGING,
    IDLE,
    OFFHOOK,
}
