/*
 * Adapter whose instantiateItem takes the fragment built by the superclass and, if it has saved
 * state, points that state Bundle at the class loader of the fragment's own class before returning
 * it.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.view.ViewGroup;

public abstract class WorkaroundFragmentStatePagerAdapter extends ClearableFragmentStatePagerAdapter {
    public WorkaroundFragmentStatePagerAdapter(final FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);

        // Unparcel the saved state with the fragment's own class loader
        final Bundle sb = fragment.mSavedFragmentState;
        if (sb != null) {
            sb.setClassLoader(fragment.getClass().getClassLoader());
        }
        return fragment;
    }
}
