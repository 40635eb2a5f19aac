/*
 * Shows the end-of-game screen from the host activity's game progress: a closing message, the team
 * score, and a button that opens the scoreboard on top of everything.
 */
package com.cynovik.guide.twinck.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cynovik.guide.R
import com.cynovik.guide.game.GameBaseActivity
import org.apache.commons.lang3.StringUtils

class GameFinishedFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_game_finished, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a GameBaseActivity, or this cast throws.
        val gameProgress = (requireActivity() as GameBaseActivity).gameProgress
        val game = gameProgress.game
        val teamScore = gameProgress.teamScore
        // isNotBlank also rejects null, so a missing or blank subtitle falls back to the generic
        // game-over message.
        view.findViewById<TextView>(R.id.tv_game_over_message).text = if (StringUtils.isNotBlank(game.gameOverSubtitle)) game.gameOverSubtitle else getString(
                R.string.dialog_message_game_over
            )
        // Renders as the localized score label, a colon and the number, for example a score of 120
        // gives the label followed by ": 120".
        view.findViewById<TextView>(R.id.tv_score).text = "${getString(R.string.score)}: $teamScore"
        view.findViewById<View>(R.id.btn_scoreboard).setOnClickListener {
            // The scoreboard is added over the whole activity content instead of replacing this
            // fragment. Its back-stack entry lets Back remove it with the push-right-out
            // animation.
            requireFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.push_left_in, 0, 0, R.anim.push_right_out)
                .add(android.R.id.content, ScoreboardFragment())
                .addToBackStack(null)
                .commit()
        }
    }
}
