/*
 * Support-library Fragment subclass that adds no behaviour of its own.
 */
package net.evdarel.worldtides;

import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {
}
