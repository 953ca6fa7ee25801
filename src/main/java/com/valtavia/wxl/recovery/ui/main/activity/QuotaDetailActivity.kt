/*
 * Shows a paged list of quota records, filtered by a three-tab bar. Each fetch posts the current
 * page, the type and a page size of 10 to the quota detail endpoint, and the reply comes back to
 * handler under the same request code. The fields page and type are the shared state. Tab changes,
 * pull-to-refresh and onResume reset page to 1, and load-more raises it. Handler reads page to
 * decide whether the parsed rows replace the list or are appended. collectList is the one list
 * handed to every adapter that initAdapter creates.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.os.Message
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.MessageInfo
import com.valtavia.wxl.recovery.ui.main.adapter.QuotaAdapter
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.weiutils.utils.HttpUtil

import org.json.JSONObject

class QuotaDetailActivity : ProActivity() {
    var adapter: QuotaAdapter? = null
    var type = 0//0：全部1：使用，2：充值
    var page=1
    override fun initData() {
        titleBar!!.setTitle("额度明细")
        setStatusBar(R.color.white)
        initAdapter()
        val list = ArrayList<String>()
        list.add("全部")
        list.add("使用")
        list.add("充值")
        initTabLayout(list)
    }
    override fun initView() {
    }

    override fun onResume() {
        super.onResume()
        page=1
        getInfo()
    }

    override fun setContentView(): Int {
        return R.layout.ui_quota_list
    }

    override fun initListener() {
        // The page is raised before the request, so a refused reply must lower it again in
        // handler. From page 1 the request asks for page 2, a refusal restores 1, and the next
        // load-more asks for page 2 again.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            page++
            getInfo()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page=1
            getInfo()
        }
    }
    /**
     * 初始化tab
     */
    private fun initTabLayout(tabNameList: ArrayList<String>) {
        for (i in tabNameList.indices) {
            findViewById<TabLayout>(R.id.order_tab_layout).addTab(
                findViewById<TabLayout>(R.id.order_tab_layout).newTab().setText(
                    tabNameList[i]
                )
            )
        }
        // Tab 0 is selected before the listener is attached, so this select never reaches
        // onTabSelected. The explicit getInfo below loads the first list instead.
        findViewById<TabLayout>(R.id.order_tab_layout).getTabAt(0)!!.select()
        initAdapter()
        getInfo()
        findViewById<TabLayout>(R.id.order_tab_layout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A new adapter over the same collectList is set before the request. The type
                // comes from the tab position, and position 2 or any higher position gives 2.
                initAdapter()
                type = if (tab.position == 0) 0 else if (tab.position == 1) 1 else 2
                page=1
                getInfo()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun getInfo() {
        val json = JSONObject()
        json.put("page",page)
        json.put("type",type)
        json.put("num",10)
        HttpUtil.getInstance().postJson(
            Config.QUOTA_DETAIL_URL,
            json.toString(),
            Config.QUOTA_DETAIL_CODE,
            Share.getToken(this),
            handler
        )
        loadingDialog!!.show()
    }
    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.recycler_feedback).layoutManager = LinearLayoutManager(this)
        adapter = QuotaAdapter(this, collectList)
        findViewById<RecyclerView>(R.id.recycler_feedback).adapter =adapter
    }
    var collectList =ArrayList<MessageInfo>()
    override fun handler(msg: Message) {
        val data = msg.obj as String
        if(msg.what== Config.QUOTA_DETAIL_CODE){
            loadingDialog!!.dismiss()
            val jsonObject = JSONObject(data)
            val code = jsonObject.optInt("code")
            // Both finish calls run on every reply, even when code is not 1. This way whichever of
            // refresh or load-more started the request stops its indicator.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            if(code==1){
                val dataStr = jsonObject.optString("data")
                // The data field is parsed as a JSON array of MessageInfo, and the TypeToken keeps
                // the element type for Gson.
                val res =gson!!.fromJson<ArrayList<MessageInfo>>(dataStr,object : TypeToken<ArrayList<MessageInfo>>() {}.type)
                // Page 1 replaces the rows and chooses between the list and the empty view. Later
                // pages only append, so an empty later page leaves the list unchanged.
                if(page==1){
                    adapter!!.updateDataClear(res)
                    if(res.size==0){
                        findViewById<LinearLayout>(R.id.linear_no_data).visibility=View.VISIBLE
                        findViewById<RecyclerView>(R.id.recycler_feedback).visibility=View.GONE
                    }else{
                        findViewById<LinearLayout>(R.id.linear_no_data).visibility=View.GONE
                        findViewById<RecyclerView>(R.id.recycler_feedback).visibility=View.VISIBLE
                    }
                }else{
                    adapter!!.updateData(res)
                }

            }else if(page>1){
                // A refused later page is taken back and the rows already shown stay.
                page--
            }else{
                // A code other than 1 on the first page shows the empty view.
                findViewById<LinearLayout>(R.id.linear_no_data).visibility=View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_feedback).visibility=View.GONE
            }
        }

    }
}
