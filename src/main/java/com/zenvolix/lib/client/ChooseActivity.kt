/*
 * Lets the user pick which virtual activity handles an intent. go() packs the intent, user id and
 * resolve type into extras and starts this activity. onCreate unpacks them and finishes at once if
 * the intent is missing or the user id is -1. Otherwise showChooser queries the matching
 * activities and lists them in a dialog. Picking a row points origin at that activity's class and
 * launches it. Any dismissal or stop while the dialog shows finishes the activity.
 */
package com.zenvolix.lib.client

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.zenvolix.lib.FCore
import com.zenvolix.lib.R
import unnamed.ActivityManagerServiceHolder
import unnamed.PackageManagerService

/**
 * 多个相同Scheme选择
 */
class ChooseActivity : Activity() {

  companion object {
    /** Opens the chooser over the virtual activities that match [intent] for [userId]. */
    @JvmStatic
    fun go(intent: Intent, userId: Int, resolveType: String?) {
      // FLAG_ACTIVITY_NEW_TASK is needed because FCore.getContext() need not be an Activity
      // context.
      val context = FCore.getContext()
      context.startActivity(
        Intent(context, ChooseActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra("intent_origin", intent).putExtra("intent_user_id", userId)
          .putExtra("intent_resolve_type", resolveType)
      )
    }
  }

  lateinit var origin: Intent
  /**
   * -1 marks an absent user id; onCreate finishes when it sees it.
   */
  @JvmField var userId: Int = -1
  var resolveType: String? = null

  private var dialog: AlertDialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_choose)

    val intent = intent.getParcelableExtra<Intent>("intent_origin")
    userId = this.intent.getIntExtra("intent_user_id", -1)
    resolveType = this.intent.getStringExtra("intent_resolve_type")

    // origin is lateinit, so returning here before it is set keeps showChooser from ever touching
    // it.
    if (intent == null || userId == -1) {
      finish()
      return
    }
    origin = intent

    showChooser()

  }

  /**
   * Leaving the screen while the chooser shows closes it, so the chooser does not outlive the
   * activity.
   */
  override fun onStop() {
    super.onStop()
    if (dialog?.isShowing == true) {
      dialog?.dismiss()
      this.finish()
    }
  }

  fun showChooser() {

    // An empty result still shows the dialog, just with no rows.
    val resolveList = PackageManagerService.get().queryIntentActivities(origin, PackageManager.GET_META_DATA, resolveType, userId)

    dialog = AlertDialog.Builder(this)
      .setTitle(R.string.open_with)
      .setAdapter(ChooserAdapter(layoutInflater, resolveList)) { dialogInterface, which ->
        val info = resolveList[which].activityInfo
        // origin is changed in place to an explicit component, so launch goes to the chosen
        // activity instead of resolving again.
        origin.setClassName(info.packageName, info.name)
        ActivityManagerServiceHolder.get().launch(origin, userId)
        dialogInterface.dismiss()
        finish()
      }
      .setOnDismissListener {
        // Runs on every dismissal, after a pick as well as on cancel, so the activity never stays
        // open without its dialog.
        this.finish()
      }
      .show()
  }

  class ChooserAdapter(
    private val layoutInflater: LayoutInflater,
    private val list: List<ResolveInfo>
  ) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

      val info = list[position]

      // convertView is not reused, so every row inflates a fresh view.
      val view = layoutInflater.inflate(R.layout.item_activity_choose, parent, false)

      view.findViewById<TextView>(R.id.tvTitle)!!.text =
        info.loadLabel(FCore.get().packageManager)
      view.findViewById<ImageView>(R.id.ivIcon)!!.setImageDrawable(
        info.loadIcon(FCore.get().packageManager)
      )

      return view
    }
  }
}
