package app.ui.fragment;

import android.app.Fragment;

/**
 * Base of the settings sub-pages shown in the sub-menu area. Each page is put on the back stack
 * when it opens, so closing it pops the stack back to the settings menu.
 */
public class SubMenuFragment extends Fragment {

    /**
     * True while the page is added and not already on its way out.
     */
    public boolean isOpen() {
        return isAdded() && !isRemoving();
    }

    /**
     * Pops the page off the back stack.
     */
    public void close() {
        getFragmentManager().popBackStack();
    }
}
