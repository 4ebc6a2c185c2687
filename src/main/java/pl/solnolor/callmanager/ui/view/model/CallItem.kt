package pl.solnolor.callmanager.ui.view.model

/**
 * A row of the missed calls list
 */
class CallItem {
    var number: String? = null
    var description: String? = null
    var createdAt: String? = null
}
