/*
 * Shows a paged list of delivery records, optionally filtered by a date range, above a strip of
 * items still waiting to be pushed, and lets the user submit those waiting items and confirm
 * single records. Every server call goes through HttpUtil.postJson with a request code and this
 * fragment's handler, and shows the loading dialog. The reply arrives in handler(), which branches
 * on msg.what. The fields page, startdate and enddate hold the query state that the refresh
 * controls, the date popup and getInfo share, while position and order_number carry a tapped row
 * from the click listener to the confirm reply.
 */
package com.valtavia.wxl.recovery.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.luck.picture.lib.tools.ScreenUtils
import com.valtavia.wxl.recovery.Apps
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProV4Fragment
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.DeliveryInfo
import com.valtavia.wxl.recovery.ui.main.activity.SettingActivity
import com.valtavia.wxl.recovery.ui.main.adapter.DeliverySuccessAdapter
import com.valtavia.wxl.recovery.weight.BoldTextView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.weiutils.listener.ItemClickListener
import com.wt.weiutils.utils.HttpUtil

import org.json.JSONException
import org.json.JSONObject

class DeliveryFragment : ProV4Fragment() {
    /**
     * Rebuilt on each popData call, so it only ever refers to the most recently built date popup.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * One-based page index sent to the list endpoint; 1 means the list is replaced, anything
     * higher means rows are appended.
     */
    var page = 1
    var adapter: DeliverySuccessAdapter? = null
    /**
     * Dates are kept as "year-month-day" without zero padding, for example "2021-3-5", and are
     * empty strings when no range is chosen.
     */
    var startdate = ""
    var enddate = ""
    /**
     * Backing list handed to every DeliverySuccessAdapter built here; the confirm reply edits its
     * entries by index.
     */
    var collectList: ArrayList<DeliveryInfo.ListBean> = ArrayList()
    /**
     * Set by the row click listener just before postSure, which sends it as the order number.
     */
    var order_number: Int = 0
    /**
     * Row index of the last confirm tap, read again when the confirm reply arrives to update that
     * row.
     */
    var position: Int = 0
    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // loadData returns early until this flag is set, so no request is made before the layout
        // exists.
        isPrepared = true
        return inflater.inflate(R.layout.fragment_delivery, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sizes the title bar spacer to the full screen width and the status bar height.
        requireView().findViewById<View>(R.id.view_title_bar).layoutParams =
            LinearLayout.LayoutParams(
                Apps.getPhoneWidth(), ScreenUtils
                    .getStatusBarHeight(mActivity)
            )
        // Load-more asks for the next page (taken back if refused), and pull-to-refresh goes
        // back to page 1. Both reuse the current date filter.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnLoadMoreListener { page++
                getInfo() }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener { page = 1
                getInfo() }
        // Opens the date-range popup.
        requireView().findViewById<BoldTextView>(R.id.text_all).setOnClickListener { popData() }
        requireView().findViewById<ImageView>(R.id.image_setting).setOnClickListener {
            startActivity(
                Intent(
                    mActivity!!, SettingActivity::class.java
                )
            )
        }
        // Submits the waiting items; a successful reply reloads page 1.
        requireView().findViewById<BoldTextView>(R.id.text_jiao).setOnClickListener {
            postJiao()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads from page 1 each time the fragment resumes, rebuilding the adapter first.
        loadData()
    }

    override fun loadData() {
        // Skips loading while the view is not created or the fragment is not visible.
        if (!isPrepared || !isVisable) return
        page = 1
        initAdapter()
        getInfo()
    }

    override fun handler(msg: Message) {
        val obj = msg.obj as String
        val code = msg.what
        if (code == Config.DeliveryList_CODE) {
            // The dialog is dismissed before parsing; a body that is not JSON reads as a reply
            // without code 1.
            loadingDialog!!.dismiss()
            // optInt on the empty fallback object returns 0, so a broken body follows the same
            // path as a failed reply.
            val jsonObject = try { JSONObject(obj) } catch (e: JSONException) { JSONObject() }
            val status = jsonObject.optInt("code")
            // Both spinners are stopped whatever the outcome, so a failed reply does not leave the
            // list stuck loading.
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            if (status == 1) {
                val data: String = jsonObject.optString("data")
                val info: DeliveryInfo = gson!!.fromJson(data, DeliveryInfo::class.java)
                val wait_push_list: List<DeliveryInfo.WaitPushListBean> = info.wait_push_list
                // An empty waiting list shows the linear_no_jiao state instead of the linear_you
                // section.
                if (wait_push_list.size == 0) {
                    requireView().findViewById<LinearLayout>(R.id.linear_no_jiao).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.linear_you).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.linear_no_jiao).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.linear_you).visibility =
                        View.VISIBLE
                    // Cleared first so that repeated replies rebuild the chips instead of adding
                    // to the old ones.
                    requireView().findViewById<FlexboxLayout>(R.id.flex_second).removeAllViews()
                    var view: View
                    var i: Int = 0
                    val size: Int = wait_push_list.size
                    while (i < size) {
                        val waitPushListBean: DeliveryInfo.WaitPushListBean = info.wait_push_list.get(i)
                        view = LayoutInflater.from(context)
                            .inflate(R.layout.item_delivery_not, null)
                        // The weight is written directly followed by its unit.
                        view.findViewById<MediumTextView>(R.id.text_weight).text =
                            waitPushListBean.sum_weight + waitPushListBean.unit
                        view.findViewById<MediumTextView>(R.id.text_name).text =
                            waitPushListBean.name
                        requireView().findViewById<FlexboxLayout>(R.id.flex_second).addView(view)
                        i++
                    }
                }
                // Only the first page decides between the list and the empty-data view; later
                // pages just append and leave visibility alone.
                if (page == 1) {
                    if (info.list.size == 0) {
                        requireView().findViewById<RecyclerView>(R.id.recycler_success).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(R.id.linear_no_data).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recycler_success).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.linear_no_data).visibility =
                            View.GONE
                    }
                    // Replaces the rows on page 1; the else branch appends a later page.
                    adapter!!.updateDataClear(info.list)
                } else adapter!!.updateData(info.list)
            } else if (page > 1) page--
        } else if (code == Config.POST_DELIVERY_CODE) {
            loadingDialog!!.dismiss()
            val jsonObject = try { JSONObject(obj) } catch (e: JSONException) { JSONObject() }
            val status = jsonObject.optInt("code")
            // On success the list is reloaded from page 1 so the records reflect the submission; a
            // failure produces no message here.
            if (status == 1) {
                page = 1
                getInfo()
            }
        } else if (code == Config.POST_SURE_CODE) {
            loadingDialog!!.dismiss()
            val jsonObject = try { JSONObject(obj) } catch (e: JSONException) { JSONObject() }
            val status = jsonObject.optInt("code")
            // On success the tapped row is marked completed locally with manager_status 3 and
            // redrawn with a partial-update payload, without reloading the list.
            if (status == 1) {
                collectList[position].status_text = "已完成"
                collectList[position].manager_status = 3
                adapter!!.notifyItemChanged(position, "11")
            }
            // The server's message is shown whether or not the confirm succeeded.
            showToastShort(mActivity!!, jsonObject.optString("msg"))
        }
    }

    private fun getInfo() {
        val jsonObject = JSONObject()
        // Sends ten rows per page along with the current date filter.
        jsonObject.put("page", page)
        jsonObject.put("startdate", startdate)
        jsonObject.put("enddate", enddate)
        jsonObject.put("num", 10)
        HttpUtil.getInstance().postJson(
            Config.DeliveryList_URL,
            jsonObject.toString(),
            Config.DeliveryList_CODE,
            Share.getToken(mActivity!!),
            handler
        )
        // The dialog is shown after the request is queued and dismissed in handler when the reply
        // for this request code arrives.
        loadingDialog!!.show()
    }

    private fun postJiao() {
        // Sends an empty JSON body; the token alone identifies the caller.
        val jsonObject = JSONObject()
        HttpUtil.getInstance().postJson(
            Config.POST_DELIVERY_URL,
            jsonObject.toString(),
            Config.POST_DELIVERY_CODE,
            Share.getToken(mActivity!!),
            handler
        )
        loadingDialog!!.show()
    }

    private fun postSure() {
        val jsonObject = JSONObject()
        // order_number must already be set by the row click listener.
        jsonObject.put("order_number", order_number)
        HttpUtil.getInstance().postJson(
            Config.POST_SURE_URL,
            jsonObject.toString(),
            Config.POST_SURE_CODE,
            Share.getToken(mActivity!!),
            handler
        )
        loadingDialog!!.show()
    }


    /**
     * Builds a fresh adapter over collectList, wired to clickListener for row buttons; it runs on
     * every load from page 1 and after a filter is confirmed.
     */
    private fun initAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recycler_success).layoutManager =
            LinearLayoutManager(mActivity)
        adapter = DeliverySuccessAdapter(mActivity!!, collectList, clickListener)
        requireView().findViewById<RecyclerView>(R.id.recycler_success).adapter = adapter
        adapter!!.setListener(object : ItemClickListener {
            // Whole-row taps and long presses are handled with empty bodies.
            override fun onItemClick(position: Int) {}
            override fun onLongClick(position: Int) {}
        })
    }

    private fun popData() {
        val view = LayoutInflater.from(mActivity).inflate(R.layout.pop_data, null)
        // A full-screen, focusable popup that closes on an outside touch.
        popupWindow = PopupWindow(
            view,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            false
        )
        popupWindow!!.isClippingEnabled = false
        popupWindow!!.isFocusable = true
        popupWindow!!.isOutsideTouchable = true
        val mCalendarView = view.findViewById<CalendarView>(R.id.calendarView)
        // The activity window is dimmed to half alpha while the popup is up. PopupDismissListener
        // restores it to 1 on every dismiss path.
        setBackgroundAlpha(0.5f)
        view.findViewById<View>(R.id.pop_view).layoutParams =
            LinearLayout.LayoutParams(Apps.getPhoneWidth(), ScreenUtils.getStatusBarHeight(mActivity))
        // Selectable dates run from 1 January 2021 to 31 December 2050.
        mCalendarView.setRange(2021, 1, 1, 2050, 12, 31)
        view.findViewById<ImageView>(R.id.image_pop_back).setOnClickListener {
            popupWindow!!.dismiss()
        }
        view.findViewById<MediumTextView>(R.id.text_data_time).text =
            mCalendarView.curYear.toString() + "年" + mCalendarView.curMonth.toString() + "月"
        view.findViewById<BoldTextView>(R.id.text_pop_clear).setOnClickListener {
            // Clears the filter and the calendar selection without reloading; the list changes
            // only after confirming.
            startdate = ""
            enddate = ""
            mCalendarView.clearSelectRange()
        }
        view.findViewById<BoldTextView>(R.id.text_pop_sure).setOnClickListener {
            // Either both dates or neither must be set. Both empty confirms with no filter, while
            // a start of "2021-3-5" with an empty end shows a toast and keeps the popup open.
            if (startdate != "" || enddate != "") {
                if (startdate == "") {
                    showToastShort(mActivity!!, "请选择开始时间")
                    return@setOnClickListener
                } else if (enddate == "") {
                    showToastShort(mActivity!!, "请选择结束时间")
                    return@setOnClickListener
                }
            }
            page = 1
            initAdapter()
            getInfo()
            popupWindow!!.dismiss()
        }
        mCalendarView.setCalendarItemHeight(150) // 每天日期的高度
        mCalendarView.post { mCalendarView.scrollToCurrent() }
        mCalendarView.setOnCalendarRangeSelectListener(object : CalendarView.OnCalendarRangeSelectListener {
            override fun onCalendarSelectOutOfRange(calendar: Calendar) {}
            override fun onSelectOutOfRange(calendar: Calendar, isOutOfMinRange: Boolean) {}

            override fun onCalendarRangeSelect(calendar: Calendar, isEnd: Boolean) {
                // Picking a new start also clears the old end, so a half-chosen range cannot pair
                // with an earlier end date.
                if (!isEnd) {
                    enddate = ""
                    startdate = calendar.year.toString() + "-" + calendar.month + "-" + calendar.day
                } else {
                    enddate = calendar.year.toString() + "-" + calendar.month + "-" + calendar.day
                }
            }
        })
        // Keeps the header's year and month label in step with the month the calendar shows.
        mCalendarView.setOnMonthChangeListener { year, month -> view.findViewById<MediumTextView>(R.id.text_data_time).text = year.toString() + "年" + month.toString() + "月" }
        popupWindow!!.setOnDismissListener(PopupDismissListener())
        if (popupWindow!!.isShowing) {
            setBackgroundAlpha(0f)
            popupWindow!!.dismiss()
        } else {
            popupWindow!!.showAtLocation(
                requireView().findViewById<BoldTextView>(R.id.text_all),
                Gravity.NO_GRAVITY,
                0,
                0
            )
        }
    }

    /**
     * Restores full window opacity whenever the popup closes, by the back arrow, confirm or an
     * outside touch.
     */
    inner class PopupDismissListener : PopupWindow.OnDismissListener {
        override fun onDismiss() {
            setBackgroundAlpha(1f)
        }
    }

    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.text_syre -> {
                    // Each confirm button's tag must hold its row index, which is parsed back to
                    // an Int here.
                    position = v.tag.toString().toInt()
                    order_number = collectList[position].id
                    postSure()
                }
            }
        }
    }

    /**
     * Alpha 1 is fully opaque; the changed attributes only take effect once they are assigned back
     * to the window.
     */
    fun setBackgroundAlpha(bgAlpha: Float) {
        val lp: WindowManager.LayoutParams = mActivity!!.window
            .attributes
        lp.alpha = bgAlpha
        mActivity!!.window.attributes = lp
    }
}
