/*
 * Hosts a pager of pages switched by a bottom radio group, and exits on a double back press.
 * initData builds the pager with MainPagerAdapter and picks the start page from the intent's
 * "position" extra. It then wires the radio group so each checked button selects a pager index.
 * onKeyDown keeps exitTime between presses, so a second back press within two seconds shuts the
 * app down.
 */
package com.valtavia.wxl.recovery

import android.os.Message
import android.os.Process
import android.view.KeyEvent
import android.widget.RadioButton
import android.widget.RadioGroup

import com.valtavia.wxl.recovery.base.MainPagerAdapter
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.weight.NoScrollViewPager
import com.wt.weiutils.utils.AppManager
import com.wt.weiutils.utils.ValuesUtils

class MainActivity : ProActivity() {
    /**
     * Time of the last back press; starting at 0 means the first press always shows the toast.
     */
    private var exitTime = 0L
    var position = 0
    var content = ""
    override fun handler(msg: Message) {


    }

    override fun initListener() {
    }
    private var adapter: MainPagerAdapter? = null
    override fun initData() {
        initPager()
    }

    override fun initView() {
    }
    private fun initPager() {
        findViewById<NoScrollViewPager>(R.id.viewpager).removeAllViews()
        findViewById<NoScrollViewPager>(R.id.viewpager).removeAllViewsInLayout()
        // Only 0 and 1 are handled below; any other value leaves the default page and no button
        // checked.
        position = intent.getIntExtra("position",0)
        adapter = MainPagerAdapter(supportFragmentManager, "")
        findViewById<NoScrollViewPager>(R.id.viewpager).adapter = adapter
        findViewById<NoScrollViewPager>(R.id.viewpager).offscreenPageLimit = 2
        when(position){
            0->{
                findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 0
                findViewById<RadioButton>(R.id.bottom_main).isChecked = true

            }
            1->{
                findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 1

                findViewById<RadioButton>(R.id.bottom_list).isChecked = true

            }
        }
        // The listener is attached after the initial check, so that check does not trigger a page
        // change.
        findViewById<RadioGroup>(R.id.radio_group).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when(checkedId){
                    R.id.bottom_main->{
                        findViewById<NoScrollViewPager>(R.id.viewpager).setCurrentItem(0, true)
                    }
                    R.id.bottom_list->{
                        findViewById<NoScrollViewPager>(R.id.viewpager).setCurrentItem(1, true)

                    }
                    R.id.bottom_rank->{
                        findViewById<NoScrollViewPager>(R.id.viewpager).setCurrentItem(2, true)

                    }
                    R.id.bottom_delivery->{
                        // This tab switches without animation, unlike the other tabs.
                        findViewById<NoScrollViewPager>(R.id.viewpager).setCurrentItem(3, false)
                    }
                }
            }
        })
    }

    override fun setContentView(): Int {
        return R.layout.activity_main
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            //当前界面消失条件
            val time = System.currentTimeMillis() - exitTime
            // Example: a press at 10000 ms shows the toast, then a press at 11500 ms gives 1500,
            // which is at most 2000, so the app exits.
            if (time > 2000) {
                showToastShort(ValuesUtils.getString(this, R.string.exit) + applicationInfo.loadLabel(packageManager))
                exitTime = System.currentTimeMillis()
            } else {
                finish()
                AppManager.getInstance().finishAllActivity()
                Apps.getApps().onTerminate()
                Process.killProcess(Process.myPid())
            }
            // Consuming the key keeps the default back handling from finishing the activity.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
