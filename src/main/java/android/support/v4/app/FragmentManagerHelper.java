package android.support.v4.app;

public class FragmentManagerHelper {
    public static void fixFragments(final FragmentActivity activity) {
        // Reads the state kept over a configuration change, so it is non-null only after a
        // recreation that retained fragments.
        FragmentActivity.NonConfigurationInstances nonConfig = (FragmentActivity.NonConfigurationInstances) activity.getLastNonConfigurationInstance();
        // Only if the fragments were retained
        if (nonConfig != null && nonConfig.fragments != null) {
            // Clear the removing flag so the retained fragments are kept
            for (Fragment f : nonConfig.fragments) {
                // Without this reset a retained fragment still flagged as removing would be
                // dropped instead of restored.
                f.mRemoving = false;
            }
        }
    }
}
