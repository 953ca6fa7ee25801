/*
 * The fragment shows a home dashboard that reloads on every resume: loadData builds a MainAdapter
 * over collectList and posts a request with the stored token, and handler later fills the balance
 * and count labels, switches between the list and the empty-state layout, and passes the returned
 * rows to the adapter. createView must run first, because it sets isPrepared, which loadData
 * requires. getInfo shows the loading dialog and handler dismisses it. Header clicks either open
 * other activities or switch the host MainActivity's pager and bottom radio button. A row's
 * navigation button opens a map app on that row's address.
 */
package com.valtavia.wxl.recovery.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.tools.ScreenUtils
import com.valtavia.wxl.recovery.Apps
import com.valtavia.wxl.recovery.MainActivity
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProV4Fragment
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.MainInfo
import com.valtavia.wxl.recovery.ui.main.activity.AddOrderActivity
import com.valtavia.wxl.recovery.ui.main.activity.NotArrivedActivity
import com.valtavia.wxl.recovery.ui.main.activity.QuotaDetailActivity
import com.valtavia.wxl.recovery.ui.main.activity.SettingActivity
import com.valtavia.wxl.recovery.ui.main.adapter.MainAdapter
import com.valtavia.wxl.recovery.weight.HeavyTextView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.valtavia.wxl.recovery.weight.NoScrollViewPager
import com.wt.weiutils.listener.ItemClickListener
import com.wt.weiutils.utils.HttpUtil

import org.json.JSONException
import org.json.JSONObject

class MainFragment : ProV4Fragment() {

    /**
     * Cached across createView calls, so the layout is inflated once and reused while the fragment
     * instance lives.
     */
    var rootView: View? = null
    var adapter: MainAdapter? = null
    /**
     * The same list instance is handed to MainAdapter, and both the item click and the navigation
     * button index into it by row position.
     */
    var collectList = ArrayList<MainInfo.ListBean>()
    /**
     * Holds the row index last read from a navigation button's tag; it is overwritten on each tap.
     */
    var position = 0

    override fun handler(msg: Message) {
        // The cast assumes the HTTP helper always delivers the reply body as a String in msg.obj.
        val result = msg.obj as String
        if (msg.what == Config.MAIN_INDEX_CODE) {
            // The dialog is dismissed before parsing; a body that is not JSON reads as a reply
            // without code 1.
            loadingDialog!!.dismiss()
            val jsonObject = try { JSONObject(result) } catch (e: JSONException) { JSONObject() }
            // Only code 1 updates the screen; any other code, or an unparsable body, leaves the
            // previously shown values in place.
            if (jsonObject.optInt("code") == 1) {
                val json = jsonObject.optString("data")
                val bean = gson!!.fromJson(json, MainInfo::class.java)
                requireView().findViewById<HeavyTextView>(R.id.text_money).text = bean.lave_money
                requireView().findViewById<HeavyTextView>(R.id.text_daihuishou).text =
                        bean.wait_recycle_order
                requireView().findViewById<HeavyTextView>(R.id.text_daijiaohuo).text =
                        bean.wait_push_order
                requireView().findViewById<MediumTextView>(R.id.text_message).text =
                        bean.no_read_count
                // With zero rows, the list and the "more" link are hidden and the no-data layout
                // is shown. With one or more rows, the reverse holds.
                if (bean.list.size == 0) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_feedback).visibility =
                            View.GONE
                    requireView().findViewById<LinearLayout>(R.id.linear_no_data).visibility =
                            View.VISIBLE
                    requireView().findViewById<MediumTextView>(R.id.text_more).visibility =
                            View.GONE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_feedback).visibility =
                            View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.linear_no_data).visibility =
                            View.GONE
                    requireView().findViewById<MediumTextView>(R.id.text_more).visibility =
                            View.VISIBLE
                }
                // This runs in both branches, after visibility is set, so the adapter gets the new
                // rows even when the list is empty.
                adapter!!.updateDataClear(bean.list)
            }
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title bar spacer is sized to the full screen width and the status bar height, so it
        // exactly covers the status bar strip.
        val params = RelativeLayout.LayoutParams(
                Apps.getPhoneWidth(),
                ScreenUtils.getStatusBarHeight(mActivity)
        )
        requireView().findViewById<View>(R.id.view_title_bar).layoutParams = params

        //设置
        requireView().findViewById<ImageView>(R.id.image_setting)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(Intent(mActivity!!, SettingActivity::class.java))
                    }
                })

        //额度详情
        requireView().findViewById<MediumTextView>(R.id.text_quota_detail)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(Intent(mActivity!!, QuotaDetailActivity::class.java))
                    }
                })

        //显示更多
        requireView().findViewById<MediumTextView>(R.id.text_more)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // This jumps to pager page 1 and checks bottom_list. The cast requires the
                        // host activity to be MainActivity.
                        val main = getActivity() as MainActivity
                        main.findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 1
                        main.findViewById<RadioButton>(R.id.bottom_list).isChecked = true
                    }
                })

        //系统消息
        requireView().findViewById<LinearLayout>(R.id.linear_message)
                .setOnClickListener(object : View.OnClickListener {
                    // The message entry goes to the same page 1 and bottom_list as the "more"
                    // link.
                    override fun onClick(v: View?) {
                        val main = getActivity() as MainActivity
                        main.findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 1
                        main.findViewById<RadioButton>(R.id.bottom_list).isChecked = true
                    }
                })

        //待回收
        requireView().findViewById<LinearLayout>(R.id.linear_daihuishou)
                .setOnClickListener(object : View.OnClickListener {
                    // The pending-recycle counter also goes to page 1.
                    override fun onClick(v: View?) {
                        val main = getActivity() as MainActivity
                        main.findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 1
                        main.findViewById<RadioButton>(R.id.bottom_list).isChecked = true
                    }
                })

        //待交货
        requireView().findViewById<LinearLayout>(R.id.linear_daijiaohuo)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val main = getActivity() as MainActivity
                        // The pending-delivery counter is the one header target that goes to page
                        // 3, and it checks bottom_delivery to keep the bottom bar in step with the
                        // pager.
                        main.findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 3
                        main.findViewById<RadioButton>(R.id.bottom_delivery).isChecked = true
                    }
                })

        //发布订单
        requireView().findViewById<MediumTextView>(R.id.text_post_order)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(Intent(mActivity!!, AddOrderActivity::class.java))
                    }
                })
    }

    override fun createView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Set before returning the view, so that loadData, which needs both isPrepared and
        // isVisable, can run once onResume fires.
        isPrepared = true
        if (rootView == null) {
            // It is inflated with no parent, so it is returned unattached and the fragment
            // framework attaches it.
            rootView = inflater.inflate(R.layout.fragment_main, null)
        } else {
            // Detach the cached view from its old parent, if it still has one
            (rootView!!.parent as ViewGroup?)?.removeView(rootView)
        }
        return rootView!!
    }

    override fun onResume() {
        super.onResume()
        // Each resume rebuilds the adapter and refetches, so returning from a launched activity
        // refreshes the counts.
        loadData()
    }

    override fun loadData() {
        // If either flag is false nothing happens, and no request or dialog is shown.
        if (isPrepared && isVisable) {
            // The adapter and layout manager are recreated on every load, before the request is
            // sent.
            initAdapter()
            getInfo()
        }
    }

    private fun getInfo() {
        HttpUtil.getInstance().postJson(
                Config.MAIN_INDEX_URL,
                "",
                Config.MAIN_INDEX_CODE,
                Share.getToken(mActivity!!),
                handler
        )
        // The dialog is shown after the request is queued, and only the MAIN_INDEX_CODE branch of
        // handler dismisses it.
        loadingDialog!!.show()
    }

    private fun initAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recycler_feedback).layoutManager =
                LinearLayoutManager(mActivity)
        // clickListener goes to the adapter for views inside a row, such as the navigation button,
        // separately from the whole-row listener set below.
        adapter = MainAdapter(
                mActivity!!,
                collectList,
                clickListener
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_feedback).adapter = adapter
        adapter!!.setListener(object : ItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(mActivity, NotArrivedActivity::class.java)
                // The detail screen receives the row's id converted to a string under the key
                // "order_number".
                intent.putExtra("order_number", collectList[position].id.toString())
                startActivity(intent)
            }

            // Long presses are received but ignored.
            override fun onLongClick(position: Int) {
            }
        })
    }

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.text_daohang -> {
                // The tag carries the row index as text. For example, tag "2" selects
                // collectList[2], and a tag that is not a number throws NumberFormatException.
                position = v.tag.toString().toInt()
                //直接调用百度地图
                if (isAvilible(mActivity!!, "com.baidu.BaiduMap")) {
                    showToastShort(mActivity!!, "即将用百度地图打开导航")
                    val intent = Intent()
                    // The address is URL-encoded so spaces or "&" in it cannot split the query.
                    // Driving mode is requested, and src is this app's package name.
                    intent.data = Uri.parse(
                            "baidumap://map/direction?destination=" +
                                    Uri.encode(collectList[position].address) + "&mode=driving" +
                                    "&src=" + mActivity!!.packageName
                    )
                    startActivity(intent)
                } else if (isAvilible(mActivity!!, "com.autonavi.minimap")) { //调用高德地图
                    val url = "amapuri://route/plan/?sname=我的位置&dname=" +
                            Uri.encode(collectList[position].address) +
                            "&dev=0&t=0"
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(url));
                    // Setting the package limits the VIEW intent to the AutoNavi app instead of
                    // letting the system choose a handler.
                    intent.setPackage("com.autonavi.minimap");
                    startActivity(intent);
                } else {
                    showToastShort(mActivity!!, "请安装第三方地图方可导航")
                }
            }
        }
    }

    /**
     * 检查手机上是否安装了指定的软件
     * @param packageName：应用包名
     */
    private fun isAvilible(context: Context, packageName: String): Boolean {
        //获取packagemanager
        val packageManager = context.packageManager
        //获取所有已安装程序的包信息
        val packageInfos = packageManager.getInstalledPackages(0)
        //用于存储所有已安装程序的包名
        val packageNames = ArrayList<String>()
        //从packageInfos中取出包名放入packageNames中
        for (i in packageInfos.indices) {
            // Every installed package name is copied into the list, and contains then scans it
            // linearly. The check is therefore true only when packageName matches exactly.
            packageNames.add(packageInfos[i].packageName)
        }
        //判断packageNames中是否有目标程序的包名，有TRUE,没有FALSE
        return packageNames.contains(packageName)
    }


}
