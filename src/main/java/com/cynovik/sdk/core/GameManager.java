/*
 * Builds game server URLs from the configured server path and maps the server's replies to
 * results. Request methods go through RequestUtil and read a "status" key out of the plist dict
 * reply, treating only Constants.STATUS_CODE_SUCCESS as success. joinGame also writes the joined
 * game back onto its catalog item through CatalogManager. Methods the server does not offer return
 * an UnsupportedOperationException as an error signal rather than throwing. The two volatile
 * fields hold the state the server time methods share.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.HumanGuidePosition;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LoginResult;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Game server calls: login or register, join a game, report found treasures and finished teams,
 * and the login and scoreboard page URLs. Server time is the local clock plus an offset learned
 * from the server in the background.
 */
class GameManager implements LfyMaster.LfyGameManager {
    private static final GameManager sInstance = new GameManager();

    /**
     * Server time minus local time, in milliseconds. It stays 0 until the server answers.
     */
    private volatile long mServerTimeOffset;
    /**
     * Set once a time request has been sent. It is cleared only on failure, so at most one
     * successful request is ever made.
     */
    private volatile boolean mServerTimeRequested;

    static GameManager getInstance() {
        return sInstance;
    }

    private GameManager() {
    }

    void initManager(Context context) {
    }

    /**
     * Null becomes an empty string before URL-encoding, so missing values are sent as empty
     * parameters instead of the text "null".
     */
    private static String encode(String value) {
        return Uri.encode(StringUtils.defaultString(value));
    }

    /**
     * A LoginResult for {server}/game/login_result/?user_id=U&email=E&human_guide=0|1, null for any
     * other URL.
     */
    @Override
    public LoginResult parseGameLoginResultUrl(String loginResultUrl) {
        String prefix = LfyMaster.getInstance().getServerPath() + "/game/login_result/";
        // Accepts only URLs under the configured server path. Anything else, including null, gives
        // null.
        if (!StringUtils.startsWith(loginResultUrl, prefix)) {
            return null;
        }
        // Missing user_id or email come back as null. human_guide is true only for exactly "1", so
        // a missing or "0" value gives false.
        Uri uri = Uri.parse(loginResultUrl);
        return new LoginResult(uri.getQueryParameter("user_id"), uri.getQueryParameter("email"),
                "1".equals(uri.getQueryParameter("human_guide")));
    }

    /**
     * Callers pass the page language as the last argument.
     */
    @Override
    public String getGameLoginUrl(String unusedLang, String unusedAppId, String lang) {
        // Only the last argument is used; the page language goes into the URL encoded.
        return LfyMaster.getInstance().getServerPath() + "/game/login/?lang=" + encode(lang);
    }

    /**
     * Callers pass (game code, team id, language).
     */
    @Override
    public String getScoreboardUrl(String gameCode, String teamId, String lang) {
        return scoreboardUrl("/game/scoreboard/", gameCode, teamId, lang);
    }

    /**
     * Callers pass (game code, team id, language).
     */
    @Override
    public String getScoreboardShareUrl(String gameCode, String teamId, String lang) {
        return scoreboardUrl("/game/scoreboard_share/", gameCode, teamId, lang);
    }

    private static String scoreboardUrl(String path, String gameCode, String teamId, String lang) {
        // All three values are URL-encoded. Example: code "AB 1", team "7", language "en" gives
        // "?code=AB%201&team=7&lang=en".
        return LfyMaster.getInstance().getServerPath() + path + "?code=" + encode(gameCode)
                + "&team=" + encode(teamId) + "&lang=" + encode(lang);
    }

    /**
     * The first call asks the server for its time in the background (again after a failure), so
     * until that answer it is the local clock.
     */
    @Override
    public long getCurrentServerTimeMillis() {
        if (!mServerTimeRequested) {
            mServerTimeRequested = true;
            final long sent = System.currentTimeMillis();
            // The offset is measured against the midpoint of the send time and the reply time, to
            // split the network delay. Example: sent at 1000, reply at 1200, and server time 5000
            // give a midpoint of 1100 and an offset of 3900. After an error the flag is cleared so
            // the next call asks again.
            RequestUtil.getString("/game/server_time/").subscribe(
                    time -> mServerTimeOffset = Long.parseLong(time.trim()) - (sent + System.currentTimeMillis()) / 2,
                    error -> mServerTimeRequested = false);
        }
        // Returns at once and does not wait for the request just started.
        return System.currentTimeMillis() + mServerTimeOffset;
    }

    @Override
    public Single<String> getApp(String appId) {
        // Always fails with UnsupportedOperationException, like every other method that delegates
        // to unsupported.
        return unsupported("getApp");
    }

    @Override
    public Single<PListDict> getJoinedTeams(int gameCloudantId) {
        return unsupported("getJoinedTeams");
    }

    /**
     * Callers pass (user name, email). Emits the user id; runs on the io scheduler.
     */
    @Override
    public Single<String> loginOrRegister(String name, String email) {
        // The reply body is trimmed, so trailing newlines from the server do not end up in the
        // user id.
        return RequestUtil.getString("/game/login_or_register/?name=" + encode(name) + "&email=" + encode(email))
                .map(String::trim);
    }

    @Override
    public Single<Boolean> deleteGameUser(String emailOrPhone) {
        return unsupported("deleteGameUser");
    }

    @Override
    public String getChatPageUrl(String cloudantAppId, String userEmail, String gameToken) {
        // No chat page exists here, so callers always get null.
        return null;
    }

    @Override
    public Single<String> createGameInstance(LfyCatalogItem guideOrGame, String lang, String deviceId) {
        return unsupported("createGameInstance");
    }

    /**
     * On success the game is recorded on its catalog item (invitation code, instance, team and
     * player), so LfyCatalogItem.getGameInfo() reports it.
     */
    @Override
    public Single<? extends JoinGameResult> joinGame(final int gameCloudantId, String userName, String userLang, String phone, String email, boolean allowAutoTeam, int searchTeamAmount, String code) {
        // Every string argument is URL-encoded. The booleans are sent as 1 or 0 and the numbers as
        // plain text.
        String url = "/game/join_game/?game_id=" + gameCloudantId + "&name=" + encode(userName)
                + "&lang=" + encode(userLang) + "&phone=" + encode(phone) + "&email=" + encode(email)
                + "&auto_team=" + (allowAutoTeam ? 1 : 0) + "&search_team_amount=" + searchTeamAmount
                + "&code=" + encode(code);
        return RequestUtil.getPListDict(url).map(dict -> {
            String status = PListUtils.getStringOrNull(dict, "status");
            // Any other status, including a missing one, returns a result carrying only that
            // status. Nothing is recorded on the catalog.
            if (!Constants.STATUS_CODE_SUCCESS.equals(status)) {
                return new JoinGameResult(status, null, null, null, null);
            }
            // A missing player id becomes "0".
            String playerId = String.valueOf(PListUtils.getIntWithDefault(dict, Constants.PLIST_KEY_PLAYER_ID, 0));
            String teamId = PListUtils.getStringOrNull(dict, "team_id");
            String teamName = PListUtils.getStringOrNull(dict, "team_name");
            List<GameInstance.GameTeam> teams = new ArrayList<>(1);
            // NumberUtils.toInt turns a missing or non-numeric team id into 0 rather than
            // throwing.
            teams.add(new GameInstance.GameTeam(NumberUtils.toInt(teamId), teamName));
            GameInstance instance = new GameInstance(PListUtils.getStringOrNull(dict, "invitation_code"),
                    PListUtils.getIntWithDefault(dict, "game_instance_id", 0),
                    PListUtils.getIntWithDefault(dict, "game_revision", 0),
                    PListUtils.getBooleanWithDefault(dict, Constants.NAME_IS_TEST, false),
                    PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_GAME_STATUS), teams);

            CatalogManager catalogManager = CatalogManager.getInstance();
            // The catalog is searched by the game id as text. When no item matches, the result is
            // still returned, but nothing is recorded locally.
            LfyCatalogItem game = catalogManager.findGuideById(String.valueOf(gameCloudantId));
            if (game != null) {
                // The test flag is applied to the catalog item first, then the game is marked as
                // started with the instance and joined with the team and player.
                catalogManager.setIsTestForGame(game, instance.isTest());
                game.gameStarted(instance, catalogManager, false);
                game.gameJoined(NumberUtils.toInt(teamId), playerId);
            }
            return new JoinGameResult(status, playerId, teamId, teamName,
                    PListUtils.getStringOrNull(dict, "game_token"));
        });
    }

    @Override
    public Maybe<PListDict> getTeamsInfo(int gameCloudantId, String teamIds) {
        // Maybe and Observable error signals are used here because the interface fixes those
        // return types.
        return Maybe.error(new UnsupportedOperationException("getTeamsInfo"));
    }

    @Override
    public Observable<HumanGuidePosition[]> observeHumanGuidePosition(int gameId) {
        return Observable.error(new UnsupportedOperationException("observeHumanGuidePosition"));
    }

    @Override
    public Single<Boolean> startGameInstance(int gameCloudantId) {
        return unsupported("startGameInstance");
    }

    @Override
    public Single<Boolean> stopGameInstance(String gameToken, int gameCloudantId) {
        return unsupported("stopGameInstance");
    }

    @Override
    public Single<Boolean> useElixirInvisible(String gameToken, int elixirId) {
        return unsupported("useElixirInvisible");
    }

    /**
     * Emits whether the server accepted the treasure.
     */
    @Override
    public Single<Boolean> sendTreasureFound(long playedBy, boolean isCorrectTeam, int treasureId, String gameToken, String senderId, int askId, Coordinate location, String placeId, int userResultId, String pictureUrl) {
        // The request carries only the game token, treasure id, player and team-correctness flag.
        // Success is decided by succeeded.
        return succeeded("/game/treasure_found/?game_token=" + encode(gameToken) + "&treasure_id=" + treasureId
                + "&played_by=" + playedBy + "&correct_team=" + (isCorrectTeam ? 1 : 0));
    }

    @Override
    public Single<Boolean> sendTeamFinished(long playedBy, String gameToken, int catalogId) {
        return succeeded("/game/team_finished/?game_token=" + encode(gameToken) + "&catalog_id=" + catalogId);
    }

    private static Single<Boolean> succeeded(String url) {
        // True only for the success status. A reply with no status, or any other status, gives
        // false rather than an error.
        return RequestUtil.getPListDict(url)
                .map(dict -> Constants.STATUS_CODE_SUCCESS.equals(PListUtils.getStringOrNull(dict, "status")));
    }

    @Override
    public Single<Boolean> sendTourFinished(String gameToken, String walkItemId) {
        return unsupported("sendTourFinished");
    }

    @Override
    public Single<Boolean> sendHumanGuidePosition(int playedBy, String partnerId, Location location, String gameToken, String priority) {
        return unsupported("sendHumanGuidePosition");
    }

    @Override
    public Maybe<PListDict> sendPositionUpdate(int playedBy, String partnerId, String partnerType, int floorId, Coordinate coordinate, long timestamp) {
        return Maybe.error(new UnsupportedOperationException("sendPositionUpdate"));
    }

    @Override
    public Single<Boolean> sendChallengeResult(int playedBy, String partnerId, String partnerType, int floorId, Coordinate coordinate, String gameToken, boolean ignoreCheckin, File photo, File sound, int resultId, String challengeId, int scoreForTeam, int answeredTimeSec) {
        return unsupported("sendChallengeResult");
    }

    private static <T> Single<T> unsupported(String method) {
        // Generic so one helper fits every Single return type. The error mentions the method name.
        return Single.error(new UnsupportedOperationException(method + " is not served by the CMS"));
    }
}
