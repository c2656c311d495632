/*
 * Declares an empty fragment with no layout, state or behaviour.
 */
package com.obnolix.carpass.fragment;

import androidx.fragment.app.Fragment;

public class PositionFragment extends Fragment {

}
