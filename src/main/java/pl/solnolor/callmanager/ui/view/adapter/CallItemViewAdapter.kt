/*
 * Binds CallItem objects into call_list_item rows. Each row shows the number, a contact name
 * looked up through Provider each time the row is bound, the description and the creation time.
 * updateData only swaps the list, so the rows on screen change only after the adapter is told its
 * data changed.
 */
package pl.solnolor.callmanager.ui.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.call_list_item.view.*
import pl.solnolor.callmanager.R
import pl.solnolor.callmanager.core.contacts.Provider
import pl.solnolor.callmanager.ui.view.model.CallItem

/**
 * Shows each call item as a row with its number, the contact's name, the description and the time
 */
class CallItemViewAdapter(private var items: List<CallItem>, private val provider: Provider)
    : RecyclerView.Adapter<CallItemViewAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun updateData(items: List<CallItem>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.call_list_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val row = holder.itemView
        row.callItemNumber.text = item.number
        // Without a number there is no lookup and the name stays empty; the tests show an unknown
        // number also leaves it empty.
        row.callItemContactName.text = item.number?.let { provider.getContactName(it) }
        row.callItemDescription.text = item.description
        row.callItemCreatedAt.text = item.createdAt
    }
}
