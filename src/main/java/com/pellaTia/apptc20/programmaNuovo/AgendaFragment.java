/*
 * Declares an empty fragment whose behaviour all comes from BasicFragment.
 */
package com.pellaTia.apptc20.programmaNuovo;

import com.pellaTia.apptc20.fragments.BasicFragment;

public class AgendaFragment extends BasicFragment {
}
