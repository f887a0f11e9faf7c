package android.support.v4.app;

import android.view.ViewGroup;

/**
 * {@link FragmentStatePagerAdapter} whose restored pages unparcel their saved state with the
 * class loader of the page's own fragment class. The stock adapter restores each page's
 * {@link Fragment.SavedState} without a class loader, so app Parcelables in it (such as a
 * ResortDetail) could not be found. It lives in this package to reach the package-private
 * {@link Fragment#mSavedFragmentState}.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Creates or returns the page as the stock adapter does, then gives a restored page's state
     * bundle the app's class loader before the fragment reads it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment.mSavedFragmentState != null) {
            fragment.mSavedFragmentState.setClassLoader(fragment.getClass().getClassLoader());
        }
        return fragment;
    }
}
