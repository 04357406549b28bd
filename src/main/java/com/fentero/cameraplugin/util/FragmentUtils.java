/*
 * Shows a fragment in a container through FragmentManager.replace.
 */
package com.fentero.cameraplugin.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {

    /**
     * 在容器中显示fragment，替换容器中原有的fragment
     */
    public static void showFragment(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        // replace removes every fragment in that container before adding the new one; commit is
        // scheduled, so the fragment is not attached yet when this returns.
        fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .commit();
    }
}
