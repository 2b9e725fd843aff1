/*
 * A fragment whose only content is the fragment_page layout.
 */
package com.brisaria.example

import androidx.fragment.app.Fragment

class PageFragment : Fragment(R.layout.fragment_page)
