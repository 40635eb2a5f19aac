/*
 * Takes a player through the game manager. It covers the login URL and a login form request made
 * by a separate OkHttp client, whose Location header holds the result URL that
 * parseGameLoginResultUrl reads. It then covers loginOrRegister, joinGame with a wrong and then a
 * right invitation code, score reports, both scoreboard pages and the server clock. Joining writes
 * the invitation code, game instance, team and player into the catalog item's GameInfo. The
 * treasure, finish and scoreboard calls reuse the player id, team id and game token from that
 * join.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LoginResult;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Redirects are not followed, so the Location header of do_login can be read directly.
     */
    private final OkHttpClient mBrowser = new OkHttpClient.Builder().followRedirects(false).build();

    @Test
    public void loginJoinScoreAndServerTime() throws Exception {
        LfyMaster master = SdkTestSupport.initMasterWithCatalog();
        LfyMaster.LfyGameManager game = master.getGameManager();
        String server = master.getServerPath();
        // The result of this first call is discarded; only the last call is compared with the
        // local clock.
        game.getCurrentServerTimeMillis();

        // the login page's form goes to /game/do_login, which redirects to the result URL
        String loginUrl = game.getGameLoginUrl("", "", "nl");
        assertEquals(server + "/game/login/?lang=nl", loginUrl);
        assertTrue(fetch(loginUrl).body().string().contains("action=\"/game/do_login\""));
        // The name and email go in as query parameters, with the at sign of the email
        // percent-encoded.
        String resultUrl = fetch(server + "/game/do_login?name=Ann&email=ann%40example.org").header("Location");
        LoginResult login = game.parseGameLoginResultUrl(resultUrl);
        assertEquals("ann@example.org", login.getEmail());
        assertFalse(login.getHumanGuide());
        // A URL that is not a login result gives null rather than an error.
        assertNull(game.parseGameLoginResultUrl(loginUrl));
        // Logging in with the same email yields the same user id as the login result.
        assertEquals(login.getUserId(), SdkTestSupport.get(game.loginOrRegister("Ann", "ann@example.org")));
        Object refused = SdkTestSupport.outcome(game.loginOrRegister(" ", "ann@example.org"));
        // A blank name is refused with HTTP 400. The test reads it through outcome because get
        // would throw an AssertionError on the error.
        assertEquals(400, ((InvalidResponseCodeException) refused).getCode());

        // With the code WRONG the Single still succeeds, but the result reports no success.
        assertFalse(SdkTestSupport.get(game.joinGame(102, "Seedlings", "en", "", "", false, 0, "WRONG")).isSuccess());
        JoinGameResult joined = SdkTestSupport.get(game.joinGame(102, "Seedlings", "en", "", "ann@example.org", false, 0, "seedhunt"));
        assertTrue(joined.isSuccess());
        LfyCatalogItem.GameInfo info = master.getCatalogManager().findGuideById("102").getGameInfo();
        // The code was sent as "seedhunt" and is stored upper case.
        assertEquals("SEEDHUNT", info.invitationCode);
        assertEquals(5021, info.gameInstanceId);
        // The team id is a string in the join result and an int in GameInfo.
        assertEquals(Integer.parseInt(joined.getTeamId()), info.teamId);
        assertEquals(joined.getPlayerId(), info.playerId);

        long player = Long.parseLong(joined.getPlayerId());
        assertTrue(SdkTestSupport.get(game.sendTreasureFound(player, true, 2, joined.getGameToken(), null, 0, null, null, 0, null)));
        assertTrue(SdkTestSupport.get(game.sendTeamFinished(player, joined.getGameToken(), 102)));
        String scoreboard = fetch(game.getScoreboardUrl("SEEDHUNT", joined.getTeamId(), "en")).body().string();
        // other tests' teams may share the stand-in's scoreboard: the rank is not checked
        assertTrue(scoreboard.matches("(?s).*<tr class=\"mine\" style=\"font-weight:bold\"><td>\\d+</td><td>Seedlings</td><td>20</td>.*"));
        assertTrue(fetch(game.getScoreboardShareUrl("SEEDHUNT", joined.getTeamId(), "en")).body().string().contains("shared scoreboard"));

        // The server time must be within 2000 ms of the local clock.
        assertEquals(System.currentTimeMillis(), game.getCurrentServerTimeMillis(), 2000);
    }

    private Response fetch(String url) throws IOException {
        return mBrowser.newCall(new Request.Builder().url(url).build()).execute();
    }
}
