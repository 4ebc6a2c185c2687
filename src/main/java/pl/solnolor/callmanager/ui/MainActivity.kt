/*
 * Shows saved call sessions as a list and lets the user call a number back by tapping its row.
 * retrieveCallItems turns CallSessionDbHelper entries into CallItem rows, stores them in items and
 * shows or hides the empty-list text. updateItemsList then hands those rows to the adapter. The
 * list is refreshed on every resume and, while the activity is in the foreground, whenever a
 * call-answered or call-missed broadcast arrives. On each resume, any missing phone-state, call or
 * contacts permissions are first explained in a dialog and then requested.
 */
package pl.solnolor.callmanager.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import pl.solnolor.callmanager.CallManager
import pl.solnolor.callmanager.R
import pl.solnolor.callmanager.core.DateTime
import pl.solnolor.callmanager.core.log_d
import pl.solnolor.callmanager.core.contacts.Provider
import pl.solnolor.callmanager.core.store.CallSessionDbHelper
import pl.solnolor.callmanager.ui.view.ClickListener
import pl.solnolor.callmanager.ui.view.ListItemDivider
import pl.solnolor.callmanager.ui.view.ListTouchListener
import pl.solnolor.callmanager.ui.view.adapter.CallItemViewAdapter
import pl.solnolor.callmanager.ui.view.model.CallItem

class MainActivity : AppCompatActivity() {

  companion object {
    /**
     * Both actions are built from CallManager.ACTION_PREFIX, and they are the only actions the
     * receiver reacts to.
     */
    val ACTION_CALL_ANSWERED: String = CallManager.ACTION_PREFIX + ".CALL_ANSWERED"
    val ACTION_CALL_MISSED: String = CallManager.ACTION_PREFIX + ".CALL_MISSED"
  }

  private val PERMISSION_PHONE_STATE: String = "android.permission.READ_PHONE_STATE"
  private val PERMISSION_CALL_PHONE: String = "android.permission.CALL_PHONE"
  private val PERMISSION_CONTACTS: String = "android.permission.READ_CONTACTS"
  private val PERMISSION_REQUEST_CODE = 1

  /**
   * Placeholder with an empty list; onCreate replaces it with a filled adapter, and only that one
   * is attached to the list.
   */
  private var callItemsViewAdapter: CallItemViewAdapter = CallItemViewAdapter(listOf(), Provider(this))
  /**
   * Holds the rows last built by retrieveCallItems, in adapter order, so the click handler can map
   * a tapped position to its number.
   */
  private var items = ArrayList<CallItem>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    // setup the recycler view
    callItemsList.layoutManager = LinearLayoutManager(this)
    callItemsList.addItemDecoration(ListItemDivider(this, ListItemDivider.VERTICAL_LIST))

    // initialize items and set list adapter
    callItemsViewAdapter = CallItemViewAdapter(retrieveCallItems(), Provider(this))
    callItemsList.adapter = callItemsViewAdapter

    callItemsList.addOnItemTouchListener(
      ListTouchListener(
        this,
        callItemsList,
        object: ClickListener() {
          override fun onClick(view: View, position: Int) {
            // Skips a position beyond the current rows, which can happen if the list was replaced
            // between layout and tap.
            if(items.size > position) {
              val callItem = items[position]
              // Without CALL_PHONE the tap does nothing; asking for the permission is left to
              // checkPermissions on resume.
              if(ContextCompat.checkSelfPermission(this@MainActivity, PERMISSION_CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callItem.number)))
              }
            }
          }

          override fun onLongClick(view: View, position: Int) {
            log_d(CallManager.TAG, "Item long tapped")
          }

        }
      )
    )
  }

  /**
   * Registered in onResume and unregistered in onPause, so broadcasts sent while paused are
   * missed; the refresh in onResume catches those up.
   */
  private val receiver: BroadcastReceiver = object: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      when (intent?.action) {
        ACTION_CALL_MISSED, ACTION_CALL_ANSWERED -> updateItemsList()
      }
    }
  }

  override fun onResume() {
    super.onResume()
    val intentFilter = IntentFilter()
    intentFilter.addAction(ACTION_CALL_ANSWERED)
    intentFilter.addAction(ACTION_CALL_MISSED)
    registerReceiver(receiver, intentFilter)

    checkPermissions()
    // Reloads from the database on every resume, so sessions saved while no receiver was
    // registered still appear.
    updateItemsList()
  }

  override fun onPause() {
    super.onPause()
    unregisterReceiver(receiver)
  }

  private fun updateItemsList() {
    // Replaces the adapter's whole data set, so a full notifyDataSetChanged is used instead of
    // per-item updates.
    callItemsViewAdapter.updateData(retrieveCallItems())
    callItemsViewAdapter.notifyDataSetChanged()
  }

  private fun retrieveCallItems(): List<CallItem> {
    val dbEntries = CallSessionDbHelper(this).fetchAll()
    val callItems = ArrayList<CallItem>()
    // Formats as day/month/year, then 24-hour hours and minutes, using the device's default
    // locale.
    val sdf = SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault())
    dbEntries.forEach {
      val item = CallItem()
      item.number = it.number
      item.description = getString(R.string.call_list_item_attempts_nr, it.attempts)
      // The label shows the entry's updatedAt time, so it reflects the latest change to the
      // session.
      item.createdAt = getString(R.string.call_list_item_created_at, DateTime.formatStringTimestamp(it.updatedAt, sdf))
      callItems.add(item)
    }
    // Replacing items here keeps the click lookup and the empty-text visibility in step with each
    // reload, whether called from onCreate or updateItemsList.
    items = callItems
    if( items.size > 0 ) emptyListInfoText.visibility = View.GONE
    else emptyListInfoText.visibility = View.VISIBLE

    return callItems
  }

  private fun checkPermissions() {
    val requiredPermissions = listOf(PERMISSION_PHONE_STATE, PERMISSION_CALL_PHONE, PERMISSION_CONTACTS)
    // Keeps only ungranted permissions; for example, if only READ_CONTACTS is denied, only that
    // one is requested.
    val missingPermissions = requiredPermissions.asSequence()
      .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
      .toList()

    if(missingPermissions.isNotEmpty()) {
      explainPermissionsDialog(missingPermissions.toTypedArray())
    }
  }

  private fun explainPermissionsDialog(permissions: Array<String>) {
    val alert = AlertDialog.Builder(this)
      .setMessage(R.string.permissions_alert_message)
      .setTitle(R.string.permissions_alert_title)
    alert.setNegativeButton(R.string.general_cancel, {_, _ ->
      log_d(CallManager.TAG, "User cancelled the permissions dialog")
    })
    // Proceed starts the system permission request; cancel only logs, and the dialog returns on
    // the next resume while anything is still missing.
    alert.setPositiveButton(R.string.general_proceed, {_, _ -> requestPermissions(permissions) })

    alert.create().show()
  }

  private fun requestPermissions(permissions: Array<String>) {
    // An empty array is never requested; checkPermissions already only calls this with a non-empty
    // array.
    if(permissions.isNotEmpty()) {
      ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE)
    }
  }
}
