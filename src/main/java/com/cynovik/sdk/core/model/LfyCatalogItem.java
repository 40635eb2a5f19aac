/*
 * Models one catalog entry, either a guide or a game, built from a property-list dictionary or
 * from a JSON object. It also holds nested records for categories, game sessions and per-language
 * content. Both constructors read the same keys and fill in defaults. They group LocaleResource
 * records by language code and, for games, end by calling initGameInfo, which restores or creates
 * a GameInfo through the CatalogManager and stores it with saveGameInfo. GameInfo is immutable, so
 * gameStarted, gameJoined and gameFinished each swap in a new instance. Many methods read global
 * state through LfyMaster.getInstance(), such as the default locale, server path, download manager
 * and catalog manager.
 */
package com.cynovik.sdk.core.model;

import android.graphics.Color;
import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.CatalogManager;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LfyCatalogItem implements Serializable{
	private static final long serialVersionUID = 2753632416016458829L;
	/**
	 * Shared by both constructors to parse expiration_time. The string must have date and time
	 * parts separated by a literal T, with no zone. The zone comes from the static block.
	 */
	private static final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	private final ItemType mItemType;
	private final String mId;
	/**
	 * Stays null when expiration_time is absent, blank, or fails to parse, because the
	 * ParseException is only printed.
	 */
	private Date mExpirationTime;
	private final int mTemplateId;
	private final String mOriginalJson;
	private final boolean mLocked, mShowInCatalog;
	private final String mStoreProductId, mOriginalProductId, mCurrency, mPrice, mTeamMode;
	private final Coordinate mCoordinate;
	private final int mRevision, mCustomPinId, mNumberOfPoints, mNumberOfChallenges, mImageWidth, mImageHeight;
	/**
	 * Not final, because a zero read from the source is replaced with a default category after the
	 * first read.
	 */
	private int mCategory;
	private final List<Coordinate> mPath;
	/**
	 * Keeps this default unless a route exists and route_color parses with Color.parseColor.
	 */
	private int mPathColor = Color.RED;
	private final boolean mIsGame;
	private boolean mIsFree;
	private boolean mOffline;
	private final boolean mNeedsLogin;
	private final Sponsor mSponsor;
	private final Map<String, LocaleResource> mLocales;
	/**
	 * Holds the same values as mLocales in one fixed order, so getLocaleAtIndex and getLocaleNames
	 * use matching indexes. The order is the HashMap iteration order at construction time.
	 */
	private List<LocaleResource> mLocalesList;
	private GameInfo mGameInfo;
	/**
	 * Filled only by the JSON constructor and only when a destinations array is present. Otherwise
	 * it stays null.
	 */
	private List<Integer> mDestinations;
	/**
	 * A one-element array because Location.distanceBetween writes its result into an array. It
	 * also caches the last computed distance between calls.
	 */
	private float[] mDistance = new float[1];

	/**
	 * Blank test and voucher codes are stored as null, so isFree can treat any non-null value as
	 * granting free access.
	 */
	private String mTestCode;
	private String mVoucherCode;

	public static enum ItemType {OUTDOOR, INDOOR};

	static {
		// Parses timestamps as UTC, so a string without a zone is never shifted by the device's
		// time zone.
		sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public LfyCatalogItem(PListDict item, String voucherCode, CatalogManager catalogManager) {
		// -1 is what getDistance returns until it has been given a non-null location at least
		// once.
		mDistance[0] = -1;
		
		// An item is indoor only if the indoor_guide key exists. An indoor item is a game when
		// is_indoor_game holds a plist True. An outdoor item is a game whenever a treasure_hunt
		// key exists, whatever its value.
		mItemType = item.containsKey("indoor_guide") ? ItemType.INDOOR : ItemType.OUTDOOR;
		mIsGame = (mItemType == ItemType.INDOOR) ? (item.getConfigurationObject("is_indoor_game") instanceof True) :
			(item.containsKey("treasure_hunt"));
		// Both the key and a True value are required. A present but false locked value leaves the
		// item unlocked.
		mLocked = item.containsKey("locked") && (item.getConfigurationObject("locked") instanceof True);
		mTeamMode = PListUtils.getStringOrNull(item, "team_mode");
		// The numeric id is kept as a string. equals and hashCode compare only this value.
		mId = String.valueOf(item.getConfigurationInteger("id").getValue());
		mTemplateId = 0;
		mOriginalJson = null;

		String timeStr = PListUtils.getStringOrNull(item, "expiration_time");
		if(StringUtils.isNotBlank(timeStr)) {
			try {
				mExpirationTime = sFormatter.parse(timeStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// latitude and longitude are read as strings and parsed to doubles. A missing altitude
		// becomes 0.
		mCoordinate = new Coordinate(Double.parseDouble(item.getConfiguration("latitude").getValue()), 
				Double.parseDouble(item.getConfiguration("longitude").getValue()),
				PListUtils.getDoubleWithDefault(item, "altitude", 0));
		mStoreProductId = item.getConfiguration("product_id").getValue();
		String original = PListUtils.getStringOrNull(item, "original_product_id");
		// When no original_product_id is given, the store product id stands in for it.
		mOriginalProductId = (original != null) ? original : mStoreProductId;
		mIsFree = (item.getConfigurationObject("is_free") instanceof True);
		mCurrency = PListUtils.getStringOrNull(item, "currency");
		mPrice = PListUtils.getStringOrNull(item, "price");
		mRevision = item.getConfigurationInteger("revision").getValue();
		mShowInCatalog = PListUtils.getBooleanWithDefault(item, "show_in_catalog", true);
		mNumberOfPoints = PListUtils.getIntWithDefault(item, "waypoint_count", 0);
		mNumberOfChallenges = PListUtils.getIntWithDefault(item, "challenges_count", 0);
		mImageWidth = PListUtils.getIntWithDefault(item, "image_width", 0);
		mImageHeight = PListUtils.getIntWithDefault(item, "image_height", 0);
		String test = PListUtils.getStringOrNull(item, "test_code");
		mTestCode = StringUtils.isNotBlank(test) ? test : null;
		mVoucherCode = StringUtils.isNotBlank(voucherCode) ? voucherCode : null;
		mCustomPinId = PListUtils.getIntWithDefault(item, "custom_pin_id", 0);
		// offline is mutable through setOffline. This is only its initial value from the catalog.
		mOffline = (item.getConfigurationObject("offline") instanceof True);
		mNeedsLogin = (item.getConfigurationObject("needs_login") instanceof True);
		// Only the first sponsor dictionary is used. Any further entries are ignored.
		PListArray sponsors = item.getConfigurationArray("sponsors");
		if(sponsors == null || sponsors.size() == 0)
			mSponsor = null;
		else
			mSponsor = new Sponsor((PListDict)sponsors.get(0));

		mCategory = PListUtils.getIntWithDefault(item, "category", 0);
		// default category: -2 for games, -1 for guides
		if (mCategory == 0)
			mCategory = (mIsGame) ? Constants.GAME_CATEGORY : Constants.TOUR_CATEGORY;

		PListArray localeGames = item.getConfigurationArray("locale_game");
		// checksum is used only when it really is a dictionary. download_sizes is cast whenever
		// the key holds anything.
		PListDict checksum = (item.getConfigurationObject("checksum") instanceof PListDict) ? 
				(PListDict)item.getConfigurationObject("checksum") : null;
		PListDict sizes = (item.getConfigurationObject("download_sizes") != null) ? 
				(PListDict)item.getConfigurationObject("download_sizes") : null;
		
		// Capacity is three times the locale count. For 4 locales that is 12, more than the 4 /
		// 0.75 ≈ 6 the default load factor needs, so the map does not resize while filling.
		mLocales = new HashMap<String, LocaleResource>(localeGames.size() * 3);
		int i;
		for(i = 0; i < localeGames.size(); i++) {
			LocaleResource res = LocaleResource.fromPList((PListDict)localeGames.get(i));
			// Checksums and download sizes are looked up by the locale's language code. If two
			// locale entries share a code, the later one replaces the earlier one in the map.
			if(checksum != null && checksum.containsKey(res.getLocaleCode()))
				res.setChecksum(checksum.getConfiguration(res.getLocaleCode()).getValue());
			if(sizes != null && sizes.containsKey(res.getLocaleCode()))
				res.setDownloadSize(sizes.getConfigurationInteger(res.getLocaleCode()).getValue());
			mLocales.put(res.getLocaleCode(), res);
		}
		mLocalesList = new ArrayList<LocaleResource>(mLocales.values());

		// mPath is null both when route is missing and when it is empty. A non-null path therefore
		// always has at least one point.
		if(item.containsKey("route")) {
			PListArray route = item.getConfigurationArray("route");
			if(route.size() > 0) {
				mPath = new ArrayList<Coordinate>(route.size());
				for(i = 0; i < route.size(); i++)
					mPath.add(new Coordinate(((PListString)route.get(i)).getValue()));
				if(item.containsKey("route_color")) {
					try {
						// An unknown or missing color string makes Color.parseColor throw. The
						// exception is printed and the route keeps the red default.
						mPathColor = Color.parseColor(PListUtils.getStringOrNull(item, "route_color"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else
				mPath = null;
		}
		else 
			mPath = null;

		// Runs last because initGameInfo passes this object to the CatalogManager and reads
		// mTeamMode and mItemType, so every field must already be set.
		if(mIsGame)
			initGameInfo(item, catalogManager);
	}

	/**
	 * Mirrors the plist constructor but also keeps template_id, the raw JSON text and the
	 * destinations list. optInt and optBoolean give 0 or false for missing keys instead of
	 * failing.
	 */
	public LfyCatalogItem(JSONObject item, String voucherCode, CatalogManager catalogManager) {
		mDistance[0] = -1;
		
		mItemType = item.has("indoor_guide") ? ItemType.INDOOR : ItemType.OUTDOOR;
		mIsGame = (mItemType == ItemType.INDOOR) ? (item.optBoolean("is_indoor_game", false)) :
			(item.has("treasure_hunt"));
		mLocked = item.optBoolean("locked", false);
		// The explicit null default makes an absent team_mode null, matching the plist path,
		// rather than an empty string.
		mTeamMode = item.optString("team_mode", null);
		// A missing id yields optInt's 0, so the item id becomes "0".
		mId = String.valueOf(item.optInt("id"));
		mTemplateId = item.optInt("template_id");
		mOriginalJson = item.toString();

		// optString without a default returns an empty string for a missing key, and isNotBlank
		// rejects that, so no parse is attempted.
		String timeStr = item.optString("expiration_time");
		if(StringUtils.isNotBlank(timeStr)) {
			try {
				mExpirationTime = sFormatter.parse(timeStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		mCoordinate = new Coordinate(Double.parseDouble(item.optString("latitude")),
				Double.parseDouble(item.optString("longitude")), 
				Double.parseDouble(item.optString("altitude", "0.0")));
		mStoreProductId = item.optString("product_id");
		// Null is the default here, so the fallback on the next line works. Plain optString would
		// have given an empty string.
		String original = item.optString("original_product_id", null);
		mOriginalProductId = (original != null) ? original : mStoreProductId;
		mIsFree = item.optBoolean("is_free", false);
		mCurrency = item.optString("currency", null);
		mPrice = item.optString("price", null);
		mRevision = item.optInt("revision");
		mShowInCatalog = item.optBoolean("show_in_catalog", true);
		mNumberOfPoints = item.optInt("waypoint_count");
		mNumberOfChallenges = item.optInt("challenges_count");
		mImageWidth = item.optInt("image_width", 0);
		mImageHeight = item.optInt("image_height", 0);
		String test = item.optString("test_code", null);
		mTestCode = StringUtils.isNotBlank(test) ? test : null;
		mVoucherCode = StringUtils.isNotBlank(voucherCode) ? voucherCode : null;
		mCustomPinId = item.optInt("custom_pin_id");
		mOffline = item.optBoolean("offline", false);
		mNeedsLogin = item.optBoolean("needs_login", false);
		JSONArray sponsors = item.optJSONArray("sponsors");
		if(sponsors == null || sponsors.length() == 0)
			mSponsor = null;
		else
			mSponsor = new Sponsor(sponsors.optJSONObject(0));

		mCategory = item.optInt("category", 0);
		// default category: -2 for games, -1 for guides
		if (mCategory == 0)
			mCategory = (mIsGame) ? Constants.GAME_CATEGORY : Constants.TOUR_CATEGORY;
		JSONArray dest = item.optJSONArray("destinations");
		if (dest != null) {
			mDestinations = new ArrayList<Integer>(dest.length());
			for (int i = 0; i < dest.length(); i++)
				mDestinations.add(dest.optInt(i));
		}

		JSONArray localeGames = item.optJSONArray("locale_game");
		JSONObject checksum = item.optJSONObject("checksum");
		JSONObject sizes = item.optJSONObject("download_sizes");

		mLocales = new HashMap<String, LocaleResource>(localeGames.length() * 3);
		int i;
		for(i = 0; i < localeGames.length(); i++) {
			LocaleResource res = LocaleResource.fromJSON(localeGames.optJSONObject(i));
			if(checksum != null && checksum.has(res.getLocaleCode()))
				res.setChecksum(checksum.optString(res.getLocaleCode(), null));
			if(sizes != null && sizes.has(res.getLocaleCode()))
				res.setDownloadSize(sizes.optLong(res.getLocaleCode()));
			mLocales.put(res.getLocaleCode(), res);
		}
		mLocalesList = new ArrayList<LocaleResource>(mLocales.values());

		JSONArray path = item.optJSONArray("route");
		// Same rule as the plist path: mPath is null unless the route has at least one entry.
		if(path != null && path.length() > 0) {
			mPath = new ArrayList<Coordinate>(path.length());
			for(i = 0; i < path.length(); i++)
				mPath.add(new Coordinate(path.optString(i)));
			if (item.has("route_color")) {
				try {
					mPathColor = Color.parseColor(item.optString("route_color"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else 
			mPath = null;

		if(mIsGame)
			initGameInfo(item, catalogManager);
	}

	public ItemType getItemType() {
		return mItemType;
	}

	public String getId() {
		return mId;
	}

	public Date getExpirationTime() {
		return mExpirationTime;
	}

	public int getTemplateId() {
		return mTemplateId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	/**
	 * For games with session info, the revision from the game session wins over the catalog
	 * revision.
	 */
	public int getRevision() {
		if (isGame() && mGameInfo != null)
			return mGameInfo.gameRevision;
		return mRevision;
	}

	public String getOriginalProductId() {
		return mOriginalProductId;
	}

	public String getStoreProductId() {
		return mStoreProductId;
	}

	public Coordinate getCoordinate() {
		return mCoordinate;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public boolean isGame() {
		return mIsGame;
	}

	public boolean isLocked() {
		return mLocked;
	}

	public String getTeamMode() {
		return mTeamMode;
	}

	public boolean isShowInCatalog() {
		return mShowInCatalog;
	}

	/**
	 * Indoor games are excluded. Only items that are both outdoor and games qualify.
	 */
	public boolean isOutdoorGame() {
		return mItemType == ItemType.OUTDOOR && mIsGame;
	}

	/**
	 * Non-game items always report null, even if game info was somehow stored.
	 */
	public GameInfo getGameInfo() {
		if (mIsGame)
			return mGameInfo;
		return null;
	}

	public boolean isOffline() {
		return mOffline;
	}

	public boolean needsLogin() {
		return mNeedsLogin;
	}

	public void setOffline(boolean offline) {
		mOffline = offline;
	}

	/**
	 * Test games are dropped from the catalog manager entirely. For every game, the stored
	 * invitation code is cleared before the local session info is discarded.
	 */
	public void clearGameInfo() {
		if (mGameInfo != null) {
			CatalogManager catalogManager = (CatalogManager) LfyMaster.getInstance().getCatalogManager();
			if (mGameInfo.isTest)
				catalogManager.removeItem(this);
			catalogManager.setCodeForGame(this, null);
			mGameInfo = null;
		}
	}

	/**
	 * Copies the session with justJoined set to false. Unlike the other session updates, this
	 * change is not written back through saveGameInfo.
	 */
	public void gameFinished() {
		if (mGameInfo != null) 
			mGameInfo = new GameInfo(mGameInfo.invitationCode, mGameInfo.teamId, mGameInfo.playerId,
					mGameInfo.gameInstanceId, mGameInfo.gameRevision, false, mGameInfo.needsReceipt,
					mGameInfo.isTest, mGameInfo.gameStatus, mGameInfo.teams);
	}

	public GameInfo gameStarted(GameInstance instance, CatalogManager catalogManager, boolean fromReceipt) {
		// needsReceipt stays false once a previous session has cleared it. Otherwise it starts
		// true and is cleared only when the start came from a receipt. Example: no prior info and
		// fromReceipt false gives true. The same case with fromReceipt true gives false.
		boolean needsReceipt = mGameInfo == null || mGameInfo.needsReceipt;
		if (needsReceipt && fromReceipt)
			needsReceipt = false;
		// Team and player ids come from what the catalog manager already holds for this invitation
		// code, not from the instance.
		mGameInfo = new GameInfo(instance.getInvitationCode(), catalogManager.getTeamIdForCode(instance.getInvitationCode()),
				catalogManager.getPlayerIdForCode(instance.getInvitationCode()), instance.getGameInstanceId(),
				instance.getGameRevision(), true, needsReceipt, instance.isTest(), instance.getGameStatus(), instance.getTeams());
		saveGameInfo(mGameInfo, catalogManager);
		return mGameInfo;
	}

	/**
	 * Does nothing without an active session. Otherwise it keeps every session field except team
	 * and player and persists the result through the global catalog manager.
	 */
	public void gameJoined(int teamId, String playerId) {
		if (mGameInfo != null) {
			mGameInfo = new GameInfo(mGameInfo.invitationCode, teamId, playerId,
					mGameInfo.gameInstanceId, mGameInfo.gameRevision, mGameInfo.justJoined,
					mGameInfo.needsReceipt, mGameInfo.isTest, mGameInfo.gameStatus, mGameInfo.teams);
			saveGameInfo(mGameInfo, (CatalogManager)LfyMaster.getInstance().getCatalogManager());
		}
	}

	/**
	 * Uses the catalog revision mRevision, not getRevision. A zero size leaves out its parameter.
	 * Example: maxWidth 300 and maxHeight 0 add "&max_width=300" only.
	 */
	public String getImageUrl(int maxWidth, int maxHeight) {
		LfyMaster master = LfyMaster.getInstance();
		return String.format(Locale.US, "%s/store/get_tour_image/%s/%s/?revision=%d%s%s",
				master.getServerPath(), master.getAppId(), getId(), mRevision,
				(maxWidth != 0) ? "&max_width=" + maxWidth : "",
				(maxHeight != 0) ? "&max_height=" + maxHeight : "");
	}

	public int getNumberOfPoints() {
		return mNumberOfPoints;
	}

	public int getNumberOfChallenges() {
		return mNumberOfChallenges;
	}

	/**
	 * Free when flagged free, when a session exists that needs no receipt, or when any test or
	 * voucher code is set.
	 */
	public boolean isFree() {
		if (mIsFree || (mGameInfo != null && !mGameInfo.needsReceipt) || mTestCode != null || mVoucherCode != null)
			return true;
		return false;
	}

	public void setIsFree(boolean free) {
		mIsFree = free;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public String getPrice() {
		return mPrice;
	}

	public List<Coordinate> getPath() {
		return mPath;
	}

	public int getPathColor() {
		return mPathColor;
	}

	/**
	 * Indexes follow mLocalesList order, the same order getLocaleNames uses.
	 */
	public LocaleResource getLocaleAtIndex(int index) {
		return mLocalesList.get(index);
	}

	public String[] getLocaleNames() {
		String[] retValue = new String[mLocalesList.size()];
		for (int i = 0; i < retValue.length; i++)
			retValue[i] = mLocalesList.get(i).getLocaleName();
		return retValue;
	}
	
	public File getPinImage() {
		int density = LfyMaster.getInstance().getPinDensity();
		if (mCustomPinId != 0)
			return new File(LfyResource.getPinImageFolder(mCustomPinId), "default@" + density + "x.png");
		else 
			return new File(LfyResource.getPinImageFolder(isGame() ? LfyResource.PinType.GAME : LfyResource.PinType.TOUR), "default@" + density + "x.png");		
	}

	public LocaleResource getLocale(String language) {
		return mLocales.get(language);
	}

	public Map<String, LocaleResource> getLocales() {
		return mLocales;
	}

	/**
	 * Picks a language for display. A single locale wins outright. Next come downloaded locales,
	 * preferring the default language compared case-insensitively, else the first downloaded in
	 * map order. Then the exact default code, its upper-case form, "en", and finally any locale.
	 */
	public LocaleResource getDefaultLocale() {
		String defaultLanguage = LfyMaster.getInstance().getDefaultLocale();
		if (mLocales.size() == 1)
			return mLocales.values().iterator().next();

		LfyMaster.LfyDownloadManager downloadManager = LfyMaster.getInstance().getDownloadManager();
		LocaleResource firstFound = null;

		for (LocaleResource lr : mLocales.values()) {
			if (downloadManager.isDownloadedItem(this, lr)) {
				if (StringUtils.equalsIgnoreCase(lr.mLocaleCode, defaultLanguage))
					return lr;
				if (firstFound == null)
					firstFound = lr;
			}
		}
		if (firstFound != null)
			return firstFound;

		if (mLocales.containsKey(defaultLanguage))
			return mLocales.get(defaultLanguage);
		defaultLanguage = defaultLanguage.toUpperCase();
		if (mLocales.containsKey(defaultLanguage))
			return mLocales.get(defaultLanguage);

		if (mLocales.containsKey("en"))
			return mLocales.get("en");
		// With no locales at all, iterator().next() throws NoSuchElementException.
		return mLocales.values().iterator().next();
	}

	public Sponsor getSponsor() {
		return mSponsor;
	}

	public int getCategory() {
		return mCategory;
	}

	public List<Integer> getDestinations() {
		return mDestinations;
	}

	/**
	 * A null location returns the cached result of the last call, or -1 if none has been computed.
	 * Results are in meters, as Location.distanceBetween reports them.
	 */
	public float getDistance(Location myLocation) {
		if (myLocation != null)
			Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), mCoordinate.latitude, mCoordinate.longitude, mDistance);
		return mDistance[0];
	}

	public String getTestCode() {
		return mTestCode;
	}

	public void setTestCode(String testCode) {
		mTestCode = testCode;
	}

	public void setVoucherCode(String voucherCode) {
		mVoucherCode = voucherCode;
	}

	public String getVoucherCode() {
		return mVoucherCode;
	}

	@Override
	public boolean equals(Object obj) {
		// Two items are equal when their ids match, whatever their other fields hold.
		return (obj instanceof LfyCatalogItem) ? ((LfyCatalogItem)obj).mId.equals(mId) : false; 
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	/**
	 * First restores a session stored under this game's invitation code. Then, for indoor games, a
	 * game_info dictionary in the item replaces it and is saved, with justJoined true and
	 * needsReceipt false.
	 */
	private void initGameInfo(PListDict item, CatalogManager catalogManager) {
		String invitationCode = catalogManager.getCodeForGame(this);
		if (invitationCode != null) {
			int teamId = catalogManager.getTeamIdForCode(invitationCode);
			// In PRE_GENERATE team mode, a stored code with no team assigned (team id 0) is not
			// restored as a session.
			if (teamId != 0 || !"PRE_GENERATE".equals(mTeamMode))
				mGameInfo = new GameInfo(invitationCode, teamId,
						catalogManager.getPlayerIdForCode(invitationCode),
						catalogManager.getIdForCode(invitationCode),
						catalogManager.getRevisionForCode(invitationCode), false,
						catalogManager.getNeedsReceiptForGame(this),
						catalogManager.getIsTestForGame(this), null, null);
		}

		if (mItemType == ItemType.INDOOR) {
			// The cast assumes game_info, when present, is a dictionary.
			PListDict gameInfo = (PListDict) item.getConfigurationObject("game_info");
			if (gameInfo == null)
				return;

			mGameInfo = new GameInfo(gameInfo.getConfiguration("invitation_code").getValue(),
					0, null,
					gameInfo.getConfigurationInteger("game_instance_id").getValue(),
					gameInfo.getConfigurationInteger("game_revision").getValue(),
					true, false,
					PListUtils.getBooleanWithDefault(gameInfo, "is_test", false),
					PListUtils.getStringOrNull(gameInfo, "game_status"), null
					);
			// Because needsReceipt is false here, saving also marks the game as not needing a
			// receipt in the catalog manager.
			saveGameInfo(mGameInfo, catalogManager);
		}
	}

	
	/**
	 * JSON counterpart of the plist initGameInfo with the same restore-then-override order. It is
	 * public, unlike the plist version.
	 */
	public void initGameInfo(JSONObject item, CatalogManager catalogManager) {
		String invitationCode = catalogManager.getCodeForGame(this);
		if (invitationCode != null) {
			int teamId = catalogManager.getTeamIdForCode(invitationCode);
			if (teamId != 0 || !"PRE_GENERATE".equals(mTeamMode))
				mGameInfo = new GameInfo(invitationCode, teamId,
						catalogManager.getPlayerIdForCode(invitationCode),
						catalogManager.getIdForCode(invitationCode),
						catalogManager.getRevisionForCode(invitationCode), false,
						catalogManager.getNeedsReceiptForGame(this),
						catalogManager.getIsTestForGame(this), null, null);
		}

		if (mItemType == ItemType.INDOOR) {
			JSONObject gameInfo = item.optJSONObject("game_info");
			if (gameInfo == null)
				return;

			// optString and optInt give an empty code or 0 when the game_info fields are missing.
			mGameInfo = new GameInfo(gameInfo.optString("invitation_code"),
					0, null,
					gameInfo.optInt("game_instance_id"),
					gameInfo.optInt("game_revision"),
					true, false,
					gameInfo.optBoolean("is_test", false),
					gameInfo.optString("game_status", null), null
					);
			saveGameInfo(mGameInfo, catalogManager);
		}
	}
	
	/**
	 * Writes each session field to the catalog manager keyed by invitation code, with the
	 * game-to-code link stored first.
	 */
	private void saveGameInfo(GameInfo gameInfo, CatalogManager catalogManager) {
		catalogManager.setCodeForGame(this, gameInfo.invitationCode);
		catalogManager.setIdForCode(gameInfo.invitationCode, gameInfo.gameInstanceId);
		catalogManager.setRevisionForCode(gameInfo.invitationCode, gameInfo.gameRevision);
		catalogManager.setTeamIdForCode(gameInfo.invitationCode, gameInfo.teamId);
		catalogManager.setPlayerIdForCode(gameInfo.invitationCode, gameInfo.playerId);
		// The receipt flag is only ever cleared here, never set back to true.
		if (!gameInfo.needsReceipt)
			catalogManager.setNeedsReceiptForGame(this, false);
	}

	/**
	 * A catalog category with per-language titles, an optional parent and an icon from a resource
	 * or from inline image data. Sorting puts show-on-top categories first, then orders by title
	 * ignoring case.
	 */
	public static final class Category implements Serializable, Comparable, IconCategory<Category> {
		private static final long serialVersionUID = -8926922449492081022L;

		private int mId;
		private int mIconRes;
		private int mParentId;
		private Uri mImageUri;
		private HashMap<String, String> mTitles;
		private boolean mShowOnTop;

		public Category(int id, int iconResId, String title) {
			mId = id;
			mIconRes = iconResId;
			mTitles = new HashMap<String, String>();
			// The single title is stored under the current default locale, so getTitle finds it
			// while that locale stays unchanged.
			mTitles.put(LfyMaster.getInstance().getDefaultLocale(), title);
		}

		public Category(JSONObject json) {
			mId = json.optInt("id");
			String image = json.optString("image", null);
			// The image field is taken as base64 PNG data and wrapped in a data URI rather than
			// decoded here.
			mImageUri = (image != null) ? Uri.parse("data:image/png;base64," + image) : null;

			JSONObject titles = json.optJSONObject("title");
			mTitles = new HashMap<String, String>();
			if (titles != null) {
				Iterator<String> it = titles.keys();
				while (it.hasNext()) {
					String key = it.next();
					mTitles.put(key, titles.optString(key));
				}
			}

			mParentId = json.optInt("parent", 0);
			// Only top-level categories (parent 0) can be shown on top. Child categories always
			// get false.
			mShowOnTop = (mParentId == 0) ? json.optBoolean("show_on_top", false) : false;
		}

		public int getId() {
			return  mId;
		}

		public Map<String, String> getTitles() {
			return mTitles;
		}

		/**
		 * Falls back from the default locale to "en", then to any title, and returns an empty
		 * string when there are no titles.
		 */
		public String getTitle() {
			String lang;
			lang = LfyMaster.getInstance().getDefaultLocale();
			if (mTitles.containsKey(lang))
				return mTitles.get(lang);
			else if (mTitles.containsKey("en"))
				return mTitles.get("en");
			else if (mTitles.size() > 0)
				return mTitles.values().iterator().next();
			else
				return "";
		}

		public Category getParent() {
			// Parent lookup goes through the global catalog manager each call and is null for a
			// top-level category.
			return (mParentId == 0) ? null : LfyMaster.getInstance().getCatalogManager().getCategory(mParentId);
		}

		public Uri getIconUri() {
			// A resource icon, set only by the first constructor, takes priority over inline image
			// data.
			if (mIconRes != 0)
				return Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/" + mIconRes);
			return mImageUri;
		}

		public boolean shouldShowOnTop() {
			return mShowOnTop;
		}

		@Override
		public int hashCode() {
			return mId;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Category ? mId == ((Category)obj).mId : false;
		}

		@Override
		public int compareTo(Object another) {
			// A non-Category argument sorts after this one. Example: a show-on-top category
			// against one without it returns -1. Equal flags fall back to a title comparison.
			return !(another instanceof Category) ? -1 : 
				(mShowOnTop == ((Category)another).mShowOnTop) ? 
						StringUtil.compareIgnoreCase(getTitle(), ((Category)another).getTitle()) : 
							mShowOnTop ? -1 : 1;
		}
	}

	/**
	 * Immutable snapshot of one game session. Updates create a new instance with the changed
	 * fields copied in.
	 */
	public static final class GameInfo implements Serializable {
		private static final long serialVersionUID = 735922095499095347L;
		public final String invitationCode, playerId, gameStatus;
		public final int teamId;
		public final int gameInstanceId;
		public final boolean justJoined;
		public final boolean needsReceipt;
		public final int gameRevision;
		public final boolean isTest;
		public final List<GameInstance.GameTeam> teams;

		public GameInfo(String invitationCode, int teamId, String playerId, int gameInstanceId,
				int gameRevision, boolean justJoined, boolean needsReceipt, boolean isTest, String gameStatus,
				List<GameInstance.GameTeam> teams) {
			this.invitationCode = invitationCode;
			this.gameInstanceId = gameInstanceId;
			this.teamId = teamId;
			this.playerId = playerId;
			this.gameRevision = gameRevision;
			this.justJoined = justJoined;
			this.needsReceipt = needsReceipt;
			this.isTest = isTest;
			this.gameStatus = gameStatus;
			this.teams = teams;
		}
	}

	public static final class LocaleResource implements Serializable, Comparable<LocaleResource> {
		private static final long serialVersionUID = -630228100848404441L;
		/**
		 * Built-in display names keyed by lower-case language code. Used when the catalog manager
		 * provides none.
		 */
		private static final Map<String, String> sLanguageNames = new HashMap<String, String>();
		private String mLocaleCode, mLocaleName, mTitle, mSubtitle, mAudioUrl, mChecksum, mLocationName, mLoginDisclaimer;
		private long mDownloadSize;

		static {
			sLanguageNames.put("en", "English");
			sLanguageNames.put("is", "Íslenska");
			sLanguageNames.put("de", "Deutsche");
			sLanguageNames.put("dk", "Dansk");
			sLanguageNames.put("es", "Español");
			sLanguageNames.put("et", "Eesti");
			sLanguageNames.put("it", "Italiano");
			sLanguageNames.put("nl", "Nederlandse");
			sLanguageNames.put("no", "Norsk");
			sLanguageNames.put("fi", "Suomi");
			sLanguageNames.put("fo", "Faroes");
			sLanguageNames.put("fr", "Français");
			sLanguageNames.put("jp", "日本語");
			sLanguageNames.put("lv", "Latvijā");
			sLanguageNames.put("pt", "Portugueses");
			sLanguageNames.put("se", "Svenska");
			sLanguageNames.put("sl", "Slovensko");
			sLanguageNames.put("zh", "中国 Chinese");
			sLanguageNames.put("ko", "한국어 소비자 Korean");
			sLanguageNames.put("eo", "Esperanto");
			sLanguageNames.put("ru", "Pусский Russian");
			sLanguageNames.put("lu", "Lëtzebuergesch");
			sLanguageNames.put("sgn-de", "Gebärdensprache");
			sLanguageNames.put("esy-de", "Leichte Sprache");
			sLanguageNames.put("tr", "Türk");
		}

		/**
		 * language_code, title, description and audio_url are read directly. Optional fields
		 * become null when absent, and a blank audio URL becomes null.
		 */
		public static LocaleResource fromPList(PListDict plist) {
			LocaleResource retValue = new LocaleResource();
			retValue.mLocaleCode = plist.getConfiguration("language_code").getValue();
			retValue.mTitle = plist.getConfiguration("title").getValue();
			retValue.mLocationName = PListUtils.getStringOrNull(plist, "location_name");
			retValue.mLoginDisclaimer = PListUtils.getStringOrNull(plist, "login_disclaimer");
			retValue.mSubtitle = plist.getConfiguration("description").getValue();
			retValue.mAudioUrl = plist.getConfiguration("audio_url").getValue();
			if(StringUtils.isBlank(retValue.mAudioUrl))
				retValue.mAudioUrl = null;
			return retValue;
		}

		/**
		 * optString turns missing keys into empty strings here, so location name and login
		 * disclaimer are "" rather than null as in the plist path. Only the audio URL is turned
		 * into null when blank.
		 */
		public static LocaleResource fromJSON(JSONObject json) {
			LocaleResource retValue = new LocaleResource();
			retValue.mLocaleCode = json.optString("language_code");
			retValue.mTitle = json.optString("title");
			retValue.mLocationName = json.optString("location_name");
			retValue.mLoginDisclaimer = json.optString("login_disclaimer");
			retValue.mSubtitle = json.optString("description");
			retValue.mAudioUrl = json.optString("audio_url");
			if(StringUtils.isBlank(retValue.mAudioUrl))
				retValue.mAudioUrl = null;
			return retValue;
		}

		protected LocaleResource() {}

		public String getLocaleCode() {
			return mLocaleCode;
		}

		/**
		 * Computed once and cached. Server-provided names for this code are tried first by default
		 * locale, then "en", then any entry.
		 */
		public String getLocaleName() {
			if (mLocaleName == null) {
				CatalogManager catalogManager = (CatalogManager) LfyMaster.getInstance().getCatalogManager();
				Map<String, Map<String, String>> languageNames = catalogManager.getLanguageNames();
				if (languageNames != null && languageNames.containsKey(mLocaleCode)) {
					Map<String, String> localeName = languageNames.get(mLocaleCode);
					if (!localeName.isEmpty()) {
						mLocaleName = localeName.get(LfyMaster.getInstance().getDefaultLocale());
						if (mLocaleName == null)
							mLocaleName = localeName.get("en");
						if (mLocaleName == null) {
							Iterator<String> it = localeName.values().iterator();
							mLocaleName = it.next();
						}
					}
				}
			}
			// Fallback to the built-in table uses the lower-case code. An unknown code gets the
			// English name. Example: code "DE" with no server names gives the entry for "de".
			if (mLocaleName == null) {
				mLocaleName = sLanguageNames.get(mLocaleCode.toLowerCase());
				if (mLocaleName == null)
					mLocaleName = sLanguageNames.get("en");
			}
			return mLocaleName;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getSubtitle() {
			return mSubtitle;
		}

		public String getLocationName() {
			return mLocationName;
		}

		public String getLoginDisclaimer() {
			return mLoginDisclaimer;
		}

		public String getAudioUrl() {
			return mAudioUrl;
		}

		/**
		 * Package-private. Only the outer constructors fill in the checksum and download size
		 * after building the record.
		 */
		void setChecksum(String chk) {
			mChecksum = chk;
		}

		public String getChecksum() {
			return mChecksum;
		}

		void setDownloadSize(long size) {
			mDownloadSize = size;
		}

		public long getDownloadSize() {
			return mDownloadSize;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hashing use only the language code, so two records with the same code
			// are treated as the same locale.
			return (obj instanceof LocaleResource) ? mLocaleCode.equals(
					((LocaleResource)obj).getLocaleCode()) : false; 
		}

		@Override
		public int hashCode() {
			return mLocaleCode.hashCode();
		}

		@Override
		public int compareTo(LocaleResource another) {
			// Compares the cached names directly, so getLocaleName must already have run on both
			// records before sorting.
			return mLocaleName.compareTo(another.mLocaleName);
		}
	}

}
