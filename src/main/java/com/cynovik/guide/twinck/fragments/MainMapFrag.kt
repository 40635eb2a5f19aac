/*
 * Shows the main map layout and wires two buttons. The list button asks the host, which must be a
 * MainActivity, to switch to the list. The menu button starts MenuActivity.
 */
package com.cynovik.guide.twinck.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cynovik.guide.R
import com.cynovik.guide.twinck.MainActivity
import com.cynovik.guide.twinck.MenuActivity

class MainMapFrag : Fragment() {
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_main_map, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		view.findViewById<View>(R.id.btn_list).setOnClickListener {
			(requireActivity() as MainActivity).switchToList()
		}

		// Starts a separate activity on top rather than swapping fragments inside the host.
		view.findViewById<View>(R.id.btn_menu).setOnClickListener {
			startActivity(Intent(requireContext(), MenuActivity::class.java))
		}
	}
}
