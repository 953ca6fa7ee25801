package com.valtavia.wxl.recovery.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.valtavia.wxl.recovery.ui.main.DeliveryFragment
import com.valtavia.wxl.recovery.ui.main.ListFragment
import com.valtavia.wxl.recovery.ui.main.MainFragment
import com.valtavia.wxl.recovery.ui.main.RankFragment

/**
 * The four pages of MainActivity: 0 home, 1 orders, 2 rank, 3 delivery. Only the page that shows
 * is resumed, so its onResume is where ProV4Fragment's loadData runs; the pages kept beside it
 * stay started.
 */
class MainPagerAdapter(fm: FragmentManager, s: String) :
    FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return 4
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> MainFragment()
            1 -> ListFragment()
            2 -> RankFragment()
            else -> DeliveryFragment()
        }
    }
}
