/*
 * Shows a paged ranking list fetched from the server and lets the user pull to refresh or load
 * more. Each request posts the current `page` and a fixed page size as JSON. The reply comes back
 * as a `Message` to `handler`, tagged with `Config.RECOVERY_RANK_CODE`, and its `data` array is
 * parsed with Gson into `RankInfo` items. Page 1 replaces the adapter's contents and toggles the
 * empty-state view, while later pages are appended. The `page` field is the shared state between
 * the gesture listeners, `getInfo` and `handler`.
 */
package com.valtavia.wxl.recovery.ui.main

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.tools.ScreenUtils
import com.valtavia.wxl.recovery.Apps
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProV4Fragment
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.RankInfo
import com.valtavia.wxl.recovery.ui.main.adapter.RankAdapter
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.weiutils.listener.ItemClickListener
import com.wt.weiutils.utils.HttpUtil
import kotlinx.android.synthetic.main.fragment_rank.*
import org.json.JSONException
import org.json.JSONObject

class RankFragment : ProV4Fragment() {
    var adapter: RankAdapter ?= null
    var rootView: View? = null
    /**
     * One-based page number sent with every request; `handler` reads it to decide between
     * replacing and appending the list.
     */
    var page = 1
    /**
     * Handed to each new `RankAdapter` as its starting list.
     */
    var collectList: ArrayList<RankInfo> = ArrayList()
    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Flags the view as built, so that `loadData` can run once the fragment is also visible.
        isPrepared = true
        // Reuse the cached view, detaching it from its previous parent, if it still has one
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_rank, null)
        else (rootView!!.parent as ViewGroup?)?.removeView(rootView)
        return rootView!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sizes the title-bar view to the full phone width and the status bar height.
        view_title_bar.layoutParams = LinearLayout.LayoutParams(
            Apps.getPhoneWidth(),
            ScreenUtils.getStatusBarHeight(mActivity)
        )
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                // The page number is advanced before the request, so the response handler sees the
                // page that was asked for; a refused page is taken back.
                page++
                getInfo()
            }

        })
        // Resetting to page 1 makes the response replace the list instead of appending to it.
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                page = 1
                getInfo()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun loadData() {
        // Runs only once the view is built and the fragment is visible. It rebuilds the adapter
        // and reloads page 1 on every resume.
        if (isPrepared && isVisable) {
            page = 1
            initAdapter()
            getInfo()
        }
    }
    private fun getInfo() {
        val json = JSONObject()
        json.put("page", page)
        // Fixed page size of 10 items per request.
        json.put("num", 10)
        HttpUtil.getInstance().postJson(
            Config.RECOVERY_RANK_URL,
            json.toString(),
            Config.RECOVERY_RANK_CODE,
            Share.getToken(mActivity!!),
            handler
        )
        // The dialog is shown after the request is posted and is dismissed in `handler` when the
        // rank reply arrives.
        loadingDialog!!.show()
    }
    override fun handler(msg: Message) {
        val s = msg.obj as String
        when (msg.what) {
            Config.RECOVERY_RANK_CODE -> {
                loadingDialog!!.dismiss()
                // A body that cannot be parsed becomes an empty object, so `optInt` yields 0 and
                // the reply counts as a failure.
                val json = try { JSONObject(s) } catch (e: JSONException) { JSONObject() }
                val code = json.optInt("code")
                // Both indicators are stopped whichever gesture started the load, including on
                // failure.
                refreshLayout.finishLoadMore()
                refreshLayout.finishRefresh()
                if (code == 1) {
                    val d = json.optString("data")
                    // The `data` field is read as a string holding a JSON array of `RankInfo`
                    // objects.
                    val arrayList: ArrayList<RankInfo> = gson!!.fromJson(d, object : TypeToken<ArrayList<RankInfo>>() {}.type)
                    if(page == 1) {
                        // An empty first page hides the list and shows the no-data view.
                        if(arrayList.size == 0) {
                            recycler_feedback.visibility = View.GONE
                            linear_no_data.visibility = View.VISIBLE
                        } else {
                            recycler_feedback.visibility = View.VISIBLE
                            linear_no_data.visibility = View.GONE
                        }
                        adapter!!.updateDataClear(arrayList)
                    } else {
                        adapter!!.updateData(arrayList)
                    }
                } else if (page > 1) page--
            }
        }
    }

    private fun initAdapter() {
        recycler_feedback.layoutManager = LinearLayoutManager(mActivity)
        // A fresh adapter is created on each call, replacing any items shown before.
        adapter = RankAdapter(mActivity!!, collectList)
        recycler_feedback.adapter = adapter
        adapter!!.setListener(object : ItemClickListener {
            override fun onLongClick(position: Int) {

            }

            override fun onItemClick(position: Int) {

            }

        })
    }
}
