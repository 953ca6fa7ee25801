/*
 * Shows the recycling order list in one RecyclerView that switches between a pending tab (type 1,
 * MainAdapter with MainInfo.ListBean rows) and a recovered tab (type 2, ListSuccessAdapter with
 * SuccessInfo rows). Every reload goes through getInfo, which posts the shared filter fields page,
 * type, startdate, enddate and keyword along with RECOVERY_LIST_CODE and handler, and handler acts
 * only on messages carrying that code, filling or appending to the adapter that matches the
 * current type. Tab taps, search, the date-range popup, resume and pull-to-refresh all reset page
 * to 1, and every one except refresh also installs a fresh adapter before calling getInfo, while
 * load-more only advances page. Pending rows also carry a navigation button that opens an
 * installed map app toward the row's address.
 */
package com.valtavia.wxl.recovery.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.reflect.TypeToken
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.luck.picture.lib.tools.ScreenUtils
import com.valtavia.wxl.recovery.Apps
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProV4Fragment
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.MainInfo
import com.valtavia.wxl.recovery.info.SuccessInfo
import com.valtavia.wxl.recovery.ui.main.activity.ArrivedActivity
import com.valtavia.wxl.recovery.ui.main.activity.NotArrivedActivity
import com.valtavia.wxl.recovery.ui.main.adapter.ListSuccessAdapter
import com.valtavia.wxl.recovery.ui.main.adapter.MainAdapter
import com.valtavia.wxl.recovery.weight.BoldTextView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.weiutils.listener.ItemClickListener
import com.wt.weiutils.utils.HttpUtil

import kotlinx.android.synthetic.main.fragment_list.*

import org.json.JSONException
import org.json.JSONObject

/*回收单*/
class ListFragment : ProV4Fragment() {
    var adapter: MainAdapter? = null//待回收列表适配器
    var successAdapter: ListSuccessAdapter? = null//已回收列表适配器

    private  var popupWindow: PopupWindow? = null //日期选择框
    /**
     * Row index of the last navigation button tap, parsed from the button's tag in clickListener
     * and used to read the address from collectList.
     */
    var position=0//列表点击位置
    /**
     * 1 means no keyword is applied and the icon shows search; 2 means a keyword is applied and
     * the icon shows close, so the next tap clears it.
     */
    var search_type=1//搜索状态
    /**
     * Page sent with each request: 1 replaces the list in handler, anything higher appends.
     */
    var page=1//页码
    /**
     * Tab being loaded and sent as the request type: handler parses pending rows for 1 and
     * recovered rows for any other value.
     */
    var type=1//类型

    /**
     * Filled as year-month-day without zero padding by the calendar range listener, so a range
     * starting on 5 March 2021 stores 2021-3-5; reset to empty by the popup's clear button.
     */
    var startdate=""//开始时间
    var enddate=""//结束时间
    var keyword=""//关键字
    /**
     * Given to each new MainAdapter and read by index in the item and navigation click handlers.
     */
    var collectList: ArrayList<MainInfo.ListBean> = ArrayList()//回收列表

    var successList: ArrayList<SuccessInfo> = ArrayList()//回收列表(已回收)


    /**
     * Handles the list response. finishLoadMore and finishRefresh run before the code check, so
     * the refresh indicator stops on both success and failure. A body that is not valid JSON
     * becomes an empty object, whose code reads as 0 and takes the failure path.
     */
    override fun handler(msg: Message) {
        val json = msg.obj as String
        if (msg.what == Config.RECOVERY_LIST_CODE) {
            loadingDialog!!.dismiss()
            val jsonObject = try { JSONObject(json) } catch (e: JSONException) { JSONObject() }
            val code = jsonObject.optInt("code")
            refreshLayout.finishLoadMore()
            refreshLayout.finishRefresh()
            if (code == 1) {
               // Reached only when code is 1; getInt has no default, so a missing order_total or
               // order_no_read key throws here.
               val data=jsonObject.optJSONObject("data")!!
                val order_total=data.getInt("order_total")
                text_num.setText("共"+order_total+"条信息")
                val list=data.optString("list")
                if (type==1){
                    val order_no_read=data.getInt("order_no_read")
                    //1待回收
                    val listBeans: ArrayList<MainInfo.ListBean> =gson!!.fromJson<ArrayList<MainInfo.ListBean>>(
                        list,
                        object :
                            TypeToken<ArrayList<MainInfo.ListBean>>() {}
                            .type
                    )
                    // Page 1 replaces the adapter contents and toggles the empty-state view by
                    // whether this page is empty; later pages only append, so an empty later page
                    // leaves the current rows and visibility as they are.
                    if (page==1){
                        if (listBeans.size==0){
                            recycler_feedback.visibility=View.GONE
                            linear_no_data.visibility=View.VISIBLE
                        }else{
                            recycler_feedback.visibility=View.VISIBLE
                            linear_no_data.visibility=View.GONE
                        }
                        adapter!!.updateDataClear(listBeans)
                    }else{
                        adapter!!.updateData(listBeans)
                    }
                    // The pending tab shows the unread count and hides the date label that opens
                    // popData; in this method only the recovered branch makes that label visible.
                    text_news.visibility=View.VISIBLE
                    text_news.setText("新消息："+order_no_read)
                    text_total.visibility=View.GONE
                }else{
                    text_news.visibility=View.GONE
                    text_total.visibility=View.VISIBLE
                    //已回收
                    val succesInfo: ArrayList<SuccessInfo> =gson!!.fromJson<ArrayList<SuccessInfo>>(
                        list,
                        object :
                            TypeToken<ArrayList<SuccessInfo>>() {}
                            .type
                    )
                    if (page==1){
                        if (succesInfo.size==0){
                            recycler_feedback.visibility=View.GONE
                            linear_no_data.visibility=View.VISIBLE
                        }else{
                            recycler_feedback.visibility=View.VISIBLE
                            linear_no_data.visibility=View.GONE
                        }
                        successAdapter!!.updateDataClear(succesInfo)
                    }else{
                        successAdapter!!.updateData(succesInfo)
                    }
                }

            } else if (page > 1) page--

        }
    }


    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // loadData returns early until this flag is set.
        isPrepared = true
        return inflater.inflate(R.layout.fragment_list, null)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sizes the title bar spacer to the screen width and the status bar height.
        view_title_bar.setLayoutParams(LinearLayout.LayoutParams(
            Apps.getPhoneWidth(), ScreenUtils.getStatusBarHeight(mActivity)
        ))
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // page is advanced before the request, and the handler appends the result as the
                // next page, or takes the page back if it is refused.
                page++
                getInfo()
            }
        })
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page=1
                getInfo()
            }
        })
        // Each tab tap resets to page 1, installs a fresh adapter for that tab and moves the
        // selection marker before reloading.
        relative_dai.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                page=1
                type=1
                initAdapter()
                image_dai.visibility=View.VISIBLE
                image_success.visibility=View.INVISIBLE
                getInfo()
            }

        })
        relative_success.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                page=1
                type=2
                initSuccessAdapter()
                image_dai.visibility=View.INVISIBLE
                image_success.visibility=View.VISIBLE
                getInfo()
            }

        })
        text_total.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                popData()
            }

        })
        // Worked case: with search_type 1 and text abc, keyword becomes abc, search_type becomes 2
        // and the icon turns to close; the next tap resets search_type to 1, clears the text and
        // keyword, and reloads. With search_type 1 and empty text, it reloads with an empty
        // keyword and stays in state 1.
        image_search.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                keyword=edit_keywords.text.toString()
                if (search_type==1){
                    //当前是关闭状态时
                    if (keyword==""){
                        search_type=1
                    }else{
                        //开启搜索
                        search_type=2
                        image_search.setImageResource(R.drawable.ic_close)
                    }
                }else{
                    //关闭搜索
                    search_type=1
                    image_search.setImageResource(R.drawable.search)
                    keyword=""
                    edit_keywords.setText("")
                }
                page=1
                if (type==1){
                    initAdapter()
                }else{
                    initSuccessAdapter()
                }
                getInfo()
            }

        })

    }


    /**
     * Each resume reloads page 1 of the pending tab, so a previously chosen tab or page is reset,
     * while the keyword and date range are kept.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun loadData() {
        // isVisable comes from the base class; both flags must be true or nothing is loaded.
        if (!isPrepared || !isVisable) {
            return
        }
        image_dai.visibility=View.VISIBLE
        image_success.visibility=View.INVISIBLE
        page=1
        type=1
        initAdapter()
        getInfo()


    }


    /**
     * Builds the request from the current fields, so callers set page, type, keyword and dates
     * first. The token goes both in the body and as the postJson token argument. The loading
     * dialog is shown after the post is issued and dismissed in handler only for
     * RECOVERY_LIST_CODE messages.
     */
    private fun getInfo() {
        val jsonObject = JSONObject()
        jsonObject.put("token", Share.getToken(mActivity!!))
        jsonObject.put("page", page)
        jsonObject.put("type", type)
        jsonObject.put("startdate", startdate)
        jsonObject.put("enddate", enddate)
        jsonObject.put("keyword", keyword)
        // Page size, sent as a string.
        jsonObject.put("num", "10")
        HttpUtil.getInstance().postJson(
            Config.RECOVERY_LIST_URL, jsonObject.toString(),
            Config.RECOVERY_LIST_CODE, Share.getToken(
                mActivity!!
            ), handler
        )
        loadingDialog!!.show()

    }


    /**
     * 初始化待回收列表
     */
    private fun initAdapter() {
        // Runs on tab switches, search, date confirm and loadData, replacing both the layout
        // manager and the adapter each time; the adapter also gets clickListener for its
        // navigation button.
        recycler_feedback.setLayoutManager(LinearLayoutManager(mActivity))
        adapter = MainAdapter(mActivity!!,collectList, clickListener)
        recycler_feedback.setAdapter(adapter)
        adapter!!.setListener(object : ItemClickListener {
            override fun onItemClick(position: Int) {
                val intent=Intent(mActivity,NotArrivedActivity::class.java)
                // The row id goes to the detail screen as a string extra named order_number.
                intent.putExtra("order_number", collectList[position].id.toString())
                startActivity(intent)
            }

            override fun onLongClick(position: Int) {
            }
        })
    }



    /**
     * 初始化已回收列表
     */
    private fun initSuccessAdapter() {
        recycler_feedback.setLayoutManager(LinearLayoutManager(mActivity))
        // Recovered rows get no clickListener; a row tap opens ArrivedActivity with the row id as
        // order_number.
        successAdapter = ListSuccessAdapter(mActivity!!,successList)
        recycler_feedback.setAdapter(successAdapter)
        successAdapter!!.setListener(object : ItemClickListener {
            override fun onItemClick(position: Int) {
                val intent=Intent(mActivity,ArrivedActivity::class.java)
                intent.putExtra("order_number", successList[position].id.toString())
                startActivity(intent)
            }

            override fun onLongClick(position: Int) {
            }
        })
    }


    /**
     * 判断第三方地图之是否安装
     */
    private fun isAvilible(context: Context, packageName: String): Boolean {
        //获取packagemanager
        val packageManager: PackageManager = context.getPackageManager()
        //获取所有已安装程序的包信息
        val packageInfos: List<PackageInfo> = packageManager.getInstalledPackages(0)
        //用于存储所有已安装程序的包名
        val packageNames: MutableList<String> = ArrayList<String>()
        //从packageInfos中取出包名放入到packageNames中
        for (i in packageInfos.indices) {
            // getInstalledPackages(0) asks for no optional package details; only the package name
            // is used.
            packageNames.add(packageInfos[i].packageName)
        }
        //判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
        return packageNames.contains(packageName)
    }
    /**
     * 列表中"到这里"按钮的点击回调，调起第三方地图导航
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        // Only taps from text_daohang are handled. Baidu Maps is tried first, Amap second, and a
        // toast is shown when neither package is installed.
        override fun onClick(v: View) {
            when (v.getId()) {

                R.id.text_daohang -> {
                    // The tag holds the row index; a tag that does not parse as an integer throws
                    // NumberFormatException here.
                    position = v.tag.toString().toInt()
                    //到这里
                    if (isAvilible(mActivity!!, "com.baidu.BaiduMap")) {//传入指定应用包名
                        showToastShort(mActivity!!,"即将用百度地图打开导航")
                        val intent = Intent()
                        // This intent sets no package or action and is resolved by its baidumap
                        // scheme; the address is URL-encoded, driving mode is requested, and this
                        // app's package is sent as the source.
                        intent.data = Uri.parse("baidumap://map/direction?destination=" +
                                Uri.encode(collectList.get(position).address)+ "&mode=driving" +
                                "&src=" + mActivity!!.packageName)
                        startActivity(intent)
                    } else {
                        //未安装
                        if (isAvilible(mActivity!!, "com.autonavi.minimap")) {//传入指定应用包名
                            // The destination is the address, encoded for the query string. For
                            // Amap the start point is the user's current location.
                            val url = "amapuri://route/plan/?sname=我的位置&dname=" + Uri.encode(collectList.get(position).address) + "&dev=0&t=0"
                            val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                            // Restricts the amapuri link to the Amap package so no other app
                            // handles it.
                            intent.setPackage("com.autonavi.minimap")
                            startActivity(intent)
                        } else {
                            showToastShort(mActivity!!,"请安装第三方地图方可导航")
                        }

                    }
                }
            }
        }
    }

    /**
     * 弹出日期选择框
     */
    private fun popData() {
       // A new popup and calendar are built on every call, so the calendar opens with no selection
       // even though startdate and enddate keep their earlier values.
       val popview: View = LayoutInflater.from(mActivity).inflate(R.layout.pop_data, null)
        popupWindow=PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, false)
        // Lets the full-screen popup extend past the screen bounds, under the status bar, which
        // the status-bar-height spacer on pop_view below accounts for.
        popupWindow!!.isClippingEnabled = false
        popupWindow!!.isFocusable = true
        popupWindow!!.isOutsideTouchable = true
        val calendarView=popview.findViewById<CalendarView>(R.id.calendarView)

        // Dims the activity while the popup is open. PopupDismissListener restores alpha 1 on
        // every dismiss.
        setBackgroundAlpha(0.5f)
        popview.findViewById<View>(R.id.pop_view).layoutParams =
            LinearLayout.LayoutParams(
                Apps.getPhoneWidth(), ScreenUtils.getStatusBarHeight(mActivity)
            )
        //设置可以选择的范围
        calendarView.setRange(2021, 1, 1,
            2050, 12, 31)
        // The header starts at the calendar's current year and month and is then kept in step by
        // the month change listener.
        val textData = popview.findViewById<MediumTextView>(R.id.text_data_time)
        textData.text = calendarView.getCurYear().toString() + "年" +
                calendarView.getCurMonth().toString() + "月"

        popview.findViewById<ImageView>(R.id.image_pop_back).setOnClickListener {
            popupWindow!!.dismiss()
        }
        // Clear only resets the stored dates and the calendar selection; nothing reloads until
        // confirm.
        popview.findViewById<BoldTextView>(R.id.text_pop_clear).setOnClickListener {
            startdate=""
            enddate=""
            calendarView.clearSelectRange()
        }
        // Confirm reloads only when both dates are empty or both are set, for example 2021-3-5 and
        // 2021-3-9 give the label 2021-3-5~2021-3-9. With only one set it toasts and returns,
        // leaving the popup open.
        popview.findViewById<BoldTextView>(R.id.text_pop_sure).setOnClickListener {
            if (startdate=="" && enddate==""){
                text_total.setText("全部")
            }else{
                if (startdate==""){
                    showToastShort(mActivity!!,"请选择开始时间")
                    return@setOnClickListener
                }
                if (enddate==""){
                    showToastShort(mActivity!!,"请选择结束时间")
                    return@setOnClickListener
                }
                text_total.setText(startdate+"~"+enddate)
            }
            page=1
            if (type==1){
                initAdapter()
            }else{
                initSuccessAdapter()
            }
            getInfo()
            popupWindow!!.dismiss()
        }

        //设置日历item高度
        calendarView.setCalendarItemHeight(150)
        // Posted to the view's queue so the scroll runs after this setup finishes.
        calendarView.post(Runnable { /*翻到当前日期*/calendarView.scrollToCurrent() })

        calendarView.setOnCalendarRangeSelectListener(object :
            CalendarView.OnCalendarRangeSelectListener {
            override fun onCalendarSelectOutOfRange(calendar: Calendar?) {
            }

            override fun onSelectOutOfRange(calendar: Calendar?, isOutOfMinRange: Boolean) {
            }
            override fun onCalendarRangeSelect(calendar: Calendar?, isEnd: Boolean) {
                // The first tap of a range sets the start and clears the end, so starting a new
                // range drops the old end; the second tap sets the end.
                if (!isEnd){//未完成时是开始时间
                    enddate=""
                    startdate=calendar!!.year.toString()+"-"+calendar!!.month+"-"+calendar!!.day
                }else{
                    //结束时间
                    enddate=calendar!!.year.toString()+"-"+calendar!!.month+"-"+calendar!!.day
                }
            }

        })
        calendarView.setOnMonthChangeListener(object :CalendarView.OnMonthChangeListener{
            override fun onMonthChange(year: Int, month: Int) {
                log("ssssssssssssssssssss"+year.toString())
                log("ssssssssssssssssssss"+month.toString())
                val textData = popview.findViewById<MediumTextView>(R.id.text_data_time)
                // Shows the month now in view, such as 2021年3月.
                textData.text = year.toString() + "年" + month.toString() + "月"
            }

        })
        popupWindow!!.setOnDismissListener(PopupDismissListener())
        if (popupWindow!!.isShowing){
            setBackgroundAlpha(0f)
            popupWindow!!.dismiss()
        }else{
            // 这里是位置显示方式，在屏幕的顶部
            popupWindow!!.showAtLocation(text_total, Gravity.NO_GRAVITY, 0, 0)

        }


    }

    /**
     * Writes the changed attributes back to the window so the alpha takes effect; 0.5 dims the
     * activity and 1 restores it.
     */
    fun setBackgroundAlpha(bgAlpha: Float) {
        val lp = mActivity!!.window.attributes
        lp.alpha = bgAlpha
        mActivity!!.window.attributes = lp
    }

    /**
     * Inner so onDismiss can call the fragment's setBackgroundAlpha.
     */
    inner class PopupDismissListener : PopupWindow.OnDismissListener {
        override fun onDismiss() {
            setBackgroundAlpha(1f)
        }
    }



}
