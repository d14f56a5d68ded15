/*
 * Empty Fragment subclass; ChatFragment extends it and inherits no added behavior.
 */
package torrotor.forum;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
}
