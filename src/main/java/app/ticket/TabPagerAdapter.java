/*
 * Supplies pager pages from two parallel lists, one holding the fragments and one holding their
 * titles.
 */
package app.ticket;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List fragments = new ArrayList();
    private final List titles = new ArrayList();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return (CharSequence) titles.get(i);
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    /**
     * Adding both in one call keeps the two lists the same length, so position i in getItem and
     * getPageTitle refers to the same page.
     */
    public void addFragment(Fragment fragment, String title) {
        this.fragments.add(fragment);
        titles.add(title);
    }

}
