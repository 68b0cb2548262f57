/*
 * Base for the news fragments: it routes the activity's back press to onBackPressed, which
 * subclasses override and which does nothing by default. onCreate registers the callback with the
 * activity's dispatcher and logs any failure to reach the activity.
 */
package com.galvivo.ui.promotion.news

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.galvivo.ui.Logger

abstract class NewsV2Fragment : Fragment() {

    open fun onBackPressed() {

    }
    /**
     * Created disabled, so it handles back presses only after something sets it enabled.
     */
    lateinit var backPressedCallback: OnBackPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        // On Back key pressed callback
        backPressedCallback = object : OnBackPressedCallback(false) {
            // In the handleOnBackPressed() callback, you handle the back button pressed
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        }
        try {
            // onAttach() 이후 부터 가능
            requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backPressedCallback)
        } catch (e: Exception) {
            Logger.e("NewsV2Fragment requireActivity is null")
            e.printStackTrace()
        }
    }
}
