/*
 * Serves a fixed set of fragments and their tab titles to a view pager, in the order they were
 * added.
 */
package com.galmevex.sec.android.ui.apps

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class AppPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    /**
     * LinkedHashMap keeps insertion order, so position N is the Nth fragment added. Adding the
     * same fragment again only replaces its title.
     */
    private val fragments = LinkedHashMap<Fragment, String>()

    override fun getItem(position: Int): Fragment {
        return fragments.keys.elementAt(position)
    }

    override fun getCount(): Int {
        return fragments.keys.size
    }

    fun addFragment(fragment: Fragment, title: String) {
        fragments[fragment] = title
    }

    override fun getPageTitle(position: Int): CharSequence {
        return fragments.values.elementAt(position)
    }
}
