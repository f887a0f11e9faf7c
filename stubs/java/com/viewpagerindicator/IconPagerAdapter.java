// Stand-in for ViewPagerIndicator's com.viewpagerindicator.IconPagerAdapter.
package com.viewpagerindicator;

/**
 * A pager adapter that gives an icon for each page.
 */
public interface IconPagerAdapter {
    /** The drawable resource of the page's icon. */
    int getIconResId(int index);

    /** The number of pages. */
    int getCount();
}
