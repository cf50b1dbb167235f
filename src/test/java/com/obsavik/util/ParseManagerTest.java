/*
 * Runs ParseManager's online features against a live Parse server under Robolectric, one scenario
 * per test. Each test first makes the other players or rows it needs straight through the REST API
 * (player, rest), then signs the game in with login(), and only then drives ParseManager. Results
 * are checked three ways: ParseManager's getters polled through Game.await, lines the game core
 * was told (Game.told), or server rows counted with holds. LANG is fixed for the whole run and
 * keeps the ranking queries to this run's players.
 */
package com.obsavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obsavik.happymall.Game;
import com.obsavik.happymall.MainActivity;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online jobs against the local parse-server (stubs/parse-server), which must be running. */
@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest
{
	/**
	 * Random per run, from 1000 to 1000999, so that ranking rows left on the server by earlier
	 * runs carry another p_lang and do not match.
	 */
	static final int LANG = 1000 + new java.util.Random().nextInt(1000000);

	/** The server's REST API with the master key, as the operator or another player's device. */
	static JSONObject rest(String szMethod, String szPath, String szBody) throws Exception
	{
		HttpURLConnection cConn = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + szPath).openConnection();
		cConn.setRequestMethod(szMethod);
		cConn.setRequestProperty("X-Parse-Application-Id", "happymall-local");
		cConn.setRequestProperty("X-Parse-Master-Key", "happymall-master-key");
		// Uploads under files/ send the raw file content rather than JSON, so they need a
		// plain-text content type.
		cConn.setRequestProperty("Content-Type", szPath.startsWith("files/") ? "text/plain" : "application/json");
		// GET calls pass a null body and open no output stream.
		if (null != szBody)
		{
			cConn.setDoOutput(true);
			cConn.getOutputStream().write(szBody.getBytes("UTF-8"));
		}
		// HttpURLConnection throws IOException from getInputStream on an error status, so any
		// failed request fails the calling test instead of returning a body.
		return new JSONObject(new String(cConn.getInputStream().readAllBytes(), "UTF-8"));
	}

	/**
	 * szWhere is a Parse query in JSON, URL-encoded into the query string; the matching rows come
	 * back under "results".
	 */
	static JSONArray find(String szClass, String szWhere) throws Exception
	{
		return rest("GET", "classes/" + szClass + "?where=" + URLEncoder.encode(szWhere, "UTF-8"), null).getJSONArray("results");
	}

	/** Waits until the server holds nCount rows of szClass that match szWhere. */
	static boolean holds(int nCount, String szClass, String szWhere) throws Exception
	{
		// The condition's lambda can't throw checked exceptions, so a failed query is rethrown
		// unchecked.
		return Game.await(() -> {
			try
			{
				// An exact match, so holds(0, ...) waits for rows to be deleted, not just for
				// fewer of them.
				return nCount == find(szClass, szWhere).length();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/** Another player, made as the game makes one: user name and password are its object id. */
	static String player(String szFields) throws Exception
	{
		// A throwaway random name, since the object id the account ends up named by is only known
		// once the server has created the user.
		String szName = UUID.randomUUID().toString();
		JSONObject cUser = new JSONObject(szFields).put("username", szName).put("password", szName);
		String szID = rest("POST", "users", cUser.toString()).getString("objectId");
		rest("PUT", "users/" + szID, new JSONObject().put("username", szID).put("password", szID).toString());
		return szID;
	}

	static String login() throws Exception
	{
		// Every ParseManager call in the tests comes after this, because the test waits here until
		// IsLoggedIn holds.
		Game.start();
		assertTrue(Game.await(ParseManager::IsLoggedIn));
		return ParseManager.GetUserID();
	}

	static android.content.SharedPreferences Prefs()
	{
		// The preference file the tests read ParseManager's saved values from (UserID); mode 0 is
		// MODE_PRIVATE.
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("com.obsavik.util", 0);
	}

	@Test
	public void accountComesFromTheIdFileIsSavedAndSwitchesAndGuardsTheDevice() throws Exception
	{
		// The server row names another device in z_udid, and old_udid below names a third, so this
		// device matches neither.
		String szOld = player("{\"z_udid\":\"other-device\"}");
		File cIdFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "HappyMallStory.id");
		cIdFile.getParentFile().mkdirs();
		try (FileWriter cWriter = new FileWriter(cIdFile))
		{
			cWriter.write(szOld);
		}
		Prefs().edit().putString("old_udid", "older-device").commit();
		// The test expects the account id to come from the file in Downloads, not a new anonymous
		// user, and to be saved under UserID.
		assertEquals(szOld, login());
		assertEquals(szOld, Prefs().getString("UserID", null));
		// With the device ids not matching, the test expects the fetch to be refused and the
		// refusal logged.
		ParseManager.FetchSelfServerData(0);
		assertTrue(Game.told("OnFetchSelfServerData(false, null)"));
		assertTrue(Game.log("HappyMall").contains("udid problem"));

		String szNew = player("{}");
		// Switching ids signs out at once; Login(true) then signs in as the new id and must
		// rewrite both the id file and UserID.
		ParseManager.OnChangeParseID(szNew);
		assertFalse(ParseManager.IsLoggedIn());
		ParseManager.Login(true);
		assertTrue(Game.await(() -> szNew.equals(ParseManager.GetUserID())));
		assertEquals(szNew, new String(java.nio.file.Files.readAllBytes(cIdFile.toPath())));
		assertEquals(szNew, Prefs().getString("UserID", null));
	}

	@Test
	public void saveUploadsWhenNewerAndComesBackToItsOwnerAndOthers() throws Exception
	{
		String szMe = login();
		assertEquals("anonymous player named by its id", szMe, ParseUser.getCurrentUser().getUsername());
		// z_time 20000 is the save's time; the later call with 100 is older, so the test expects
		// only its other fields such as p_name to reach the server.
		ParseManager.UpdateFile(20000, "save-1".getBytes(), "Ann", 5, 300, 7, 3, 2, 0, 0, LANG);
		assertTrue(holds(1, "_User", "{\"objectId\":\"" + szMe + "\",\"p_name\":\"Ann\",\"z_time\":20000}"));
		ParseManager.UpdateFile(100, "older".getBytes(), "Ann2", 5, 300, 7, 3, 2, 0, 0, LANG);
		assertTrue(holds(1, "_User", "{\"objectId\":\"" + szMe + "\",\"p_name\":\"Ann2\"}"));
		JSONObject cServer = rest("GET", "users/" + szMe, null);
		assertEquals("an older save is not uploaded", 20000, cServer.getInt("z_time"));
		assertEquals(Game.ANDROID_ID, cServer.getString("z_udid"));

		// The server's save time is 20000: asking with 30000 gets no data, asking with 20000 gets
		// the save back, and 6 is the byte length of "save-1".
		ParseManager.FetchSelfServerData(30000);
		assertTrue(Game.told("OnFetchSelfServerData(false, null)"));
		ParseManager.FetchSelfServerData(20000);
		assertTrue(Game.told("OnFetchSelfServerData(true, [6])"));
		ParseManager.FetchFile(szMe);
		assertTrue(Game.told("OnFetchFile(true, [6])"));
		// An id with no user behind it gives a failed callback rather than an exception.
		ParseManager.FetchFile("no-such-player");
		assertTrue(Game.told("OnFetchFile(false, null)"));
	}
	@Test
	public void rankingsByCoinsOrAppealSkipFlaggedCheatingAndNewPlayers() throws Exception
	{
		// Of these six players, only Rich and the next one should rank: the others are flagged
		// with z_skip, have an out-of-range coin count, have the older z_time 9000, or use LANG +
		// 1.
		String szTop = player("{\"p_name\":\"Rich\",\"p_coin\":500,\"p_appeal\":10,\"p_lvl\":3,\"p_icon\":2,\"z_dia\":0,\"z_time\":20000,\"p_lang\":" + LANG + "}");
		String szPopular = player("{\"p_coin\":100,\"p_appeal\":90,\"z_dia\":0,\"z_time\":20000,\"p_lang\":" + LANG + "}");
		player("{\"p_coin\":900,\"p_appeal\":1,\"z_skip\":1,\"z_dia\":0,\"z_time\":20000,\"p_lang\":" + LANG + "}");
		player("{\"p_coin\":300000000,\"p_appeal\":1,\"z_dia\":0,\"z_time\":20000,\"p_lang\":" + LANG + "}");
		player("{\"p_coin\":800,\"p_appeal\":1,\"z_dia\":0,\"z_time\":9000,\"p_lang\":" + LANG + "}");
		player("{\"p_coin\":700,\"p_appeal\":1,\"z_dia\":0,\"z_time\":20000,\"p_lang\":" + (LANG + 1) + "}");
		login();
		ParseManager.FetchRankings(true, LANG);
		assertTrue(Game.await(() -> ParseManager.IsRankingsFetched(true)));
		// Two rankers by coins: Rich with 500 at index 0 and the 100-coin player at 1, who has no
		// p_name, so the name reads as an empty string.
		assertEquals(2, ParseManager.GetRankingNum(true));
		assertEquals(szTop, ParseManager.GetRankedUserID(true, 0));
		assertEquals("Rich", ParseManager.GetRankedUserName(true, 0));
		assertEquals(500, ParseManager.GetRankedUserCoins(true, 0));
		assertEquals(3, ParseManager.GetRankedUserLevel(true, 0));
		assertEquals(2, ParseManager.GetRankedUserAvatar(true, 0));
		assertEquals("", ParseManager.GetRankedUserName(true, 1));
		ParseManager.FetchRankings(false, LANG);
		assertTrue(Game.await(() -> ParseManager.IsRankingsFetched(false)));
		// By appeal the order flips (90 before 10), GetRankedUserCoins then gives the appeal
		// value, and index 2 is past the end, so the id reads as "".
		assertEquals(szPopular, ParseManager.GetRankedUserID(false, 0));
		assertEquals(90, ParseManager.GetRankedUserCoins(false, 0));
		assertEquals("", ParseManager.GetRankedUserID(false, 2));
	}

	@Test
	public void followListsAndUnfollow() throws Exception
	{
		String szAmy = player("{\"p_name\":\"Amy\",\"p_lvl\":4,\"p_icon\":1}");
		String szBen = player("{\"p_name\":\"Ben\"}");
		String szMe = login();
		// Ben follows this player, which must show in the followers list (false) but not in the
		// following list (true).
		rest("POST", "classes/Follow", "{\"follower_id\":\"" + szBen + "\",\"target_id\":\"" + szMe + "\"}");
		ParseManager.FetchList(true);
		assertTrue(Game.await(() -> ParseManager.IsListFetched(true)));
		assertEquals(0, ParseManager.GetListNum(true));
		ParseManager.PerformFollow(szAmy);
		// Following completes asynchronously; the test expects the following list to count Amy as
		// soon as it completes, before any refetch.
		assertFalse(ParseManager.IsFollowCompleted());
		assertTrue(Game.await(ParseManager::IsFollowCompleted));
		assertEquals(1, ParseManager.GetListNum(true));
		ParseManager.PerformFollow("no-such-player");
		assertTrue("a failed lookup completes too", Game.await(ParseManager::IsFollowCompleted));
		assertEquals(1, ParseManager.GetListNum(true));
		assertTrue(holds(1, "Follow", "{\"follower_id\":\"" + szMe + "\",\"target_id\":\"" + szAmy + "\"}"));
		ParseManager.FetchList(true);
		assertTrue(Game.await(() -> ParseManager.IsListFetched(true)));
		assertEquals(szAmy, ParseManager.GetListUserID(true, 0));
		assertEquals("Amy", ParseManager.GetListUserName(true, 0));
		assertEquals(4, ParseManager.GetListUserLevel(true, 0));
		assertEquals(1, ParseManager.GetListUserAvatar(true, 0));
		ParseManager.FetchList(false);
		assertTrue(Game.await(() -> ParseManager.IsListFetched(false)));
		assertEquals(szBen, ParseManager.GetListUserID(false, 0));

		// Ben is not followed, so the test expects completion without a server round trip;
		// unfollowing Amy empties the list at once, while the row is deleted later.
		ParseManager.UnFollow(szBen);
		assertTrue("not followed: done at once", ParseManager.IsUnFollowCompleted());
		ParseManager.UnFollow(szAmy);
		assertEquals(0, ParseManager.GetListNum(true));
		assertTrue(Game.await(ParseManager::IsUnFollowCompleted));
		assertTrue(holds(0, "Follow", "{\"follower_id\":\"" + szMe + "\"}"));

		// OnChangeParseID signs out, as the first test shows, after which follow and unfollow are
		// expected to complete immediately.
		ParseManager.OnChangeParseID(szMe);
		ParseManager.PerformFollow(szAmy);
		ParseManager.UnFollow(szAmy);
		assertTrue("signed out: done at once", ParseManager.IsFollowCompleted() && ParseManager.IsUnFollowCompleted());
	}

	@Test
	public void searchByIdTellsTheGameCoreAndByNameFillsTheList() throws Exception
	{
		String szName = "Seeker" + LANG;
		String szFound = player("{\"p_name\":\"" + szName + "\",\"p_lvl\":4,\"p_icon\":6}");
		login();
		ParseManager.SearchUser(szFound);
		// The callback line carries success, name, id, level and avatar; a failed search gives an
		// empty name, the searched id and zeros.
		assertTrue(Game.told("OnSearchCallback(true, " + szName + ", " + szFound + ", 4, 6)"));
		ParseManager.SearchUser("noSuchUser");
		assertTrue(Game.told("OnSearchCallback(false, , noSuchUser, 0, 0)"));
		ParseManager.SearchUsersByName(szName);
		assertTrue(Game.await(ParseManager::IsSearchListFetched));
		assertEquals(1, ParseManager.GetSearchListNum());
		assertEquals(szFound, ParseManager.GetSearchListUserID(0));
		assertEquals(szName, ParseManager.GetSearchListName(0));
		assertEquals(4, ParseManager.GetSearchListLevel(0));
		assertEquals(6, ParseManager.GetSearchListAvatar(0));
	}

	@Test
	public void tourRequestsAreSentOncePerPlayerFetchedRepliedAndTheirResultRead() throws Exception
	{
		String szHost = player("{}");
		String szMe = login();
		ParseManager.SendTourRequest(szHost, "Ann", 5, 2, 0);
		assertTrue(Game.told("SendTourRequestCallback("));
		String szLine = Game.core().stream().filter(x -> x.startsWith("SendTourRequestCallback(")).findFirst().get();
		// Strips the 24-character "SendTourRequestCallback(" prefix and the closing parenthesis,
		// leaving the request's object id.
		String szRequest = szLine.substring(24, szLine.length() - 1);
		ParseManager.SendTourRequest(szHost, "Ann", 6, 2, 0);
		// A second request to the same host must report the same line again, so the test expects
		// the existing request to be reused rather than a second one created.
		assertTrue(Game.await(() -> 2 == Game.core().stream().filter(szLine::equals).count()));

		// An incoming request from the host with status 0; replying must set it to 1 on the
		// server.
		rest("POST", "classes/TourReq", "{\"src_id\":\"" + szHost + "\",\"tgt_id\":\"" + szMe + "\",\"p_name\":\"Bob\",\"p_lvl\":8,\"p_icon\":3,\"status\":0}");
		ParseManager.FetchIncomingTourRequests(0);
		assertTrue(Game.await(ParseManager::IsIncomingTourRequestsFetched));
		assertEquals(1, ParseManager.GetIncomingTourRequestNum());
		assertEquals("Bob", ParseManager.GetIncomingTourUserName(0));
		assertEquals(8, ParseManager.GetIncomingTourLevel(0));
		assertEquals(3, ParseManager.GetIncomingTourAvatar(0));
		ParseManager.ReplyTourRequest();
		assertTrue(holds(1, "TourReq", "{\"tgt_id\":\"" + szMe + "\",\"status\":1}"));

		// The host accepts via the master key; the result reads true once, and a second read gives
		// false.
		rest("PUT", "classes/TourReq/" + szRequest, "{\"status\":1}");
		ParseManager.GetTourResult(szRequest);
		assertTrue(Game.await(ParseManager::GetTourRequestResult));
		assertFalse("read once", ParseManager.GetTourRequestResult());
	}

	@Test
	public void tipsLeftTodaySentIncomingAndCleared() throws Exception
	{
		String szFriend = player("{}");
		String szMe = login();
		// No count until asked; asking about the friend gives 1, and tipping them drops it to 0 at
		// once, before the Tips row is confirmed.
		assertEquals(0, ParseManager.GetCurrentAvailableTipNum());
		ParseManager.GetAvailableTipNum(szFriend);
		assertTrue(Game.await(() -> 1 == ParseManager.GetCurrentAvailableTipNum()));
		ParseManager.TryTipUser(szFriend, "Ann", 2, 0, 0);
		assertEquals(0, ParseManager.GetCurrentAvailableTipNum());
		assertTrue(holds(1, "Tips", "{\"src_id\":\"" + szMe + "\",\"tgt_id\":\"" + szFriend + "\"}"));

		rest("POST", "classes/Tips", "{\"src_id\":\"" + szFriend + "\",\"tgt_id\":\"" + szMe + "\",\"p_name\":\"Bob\",\"p_icon\":4}");
		ParseManager.FetchIncomingTips();
		assertTrue(Game.await(() -> 1 == ParseManager.GetIncomingTipsNum()));
		assertEquals("Bob", ParseManager.GetTipUserName(0));
		assertEquals(szFriend, ParseManager.GetTipUserID(0));
		assertEquals(4, ParseManager.GetIncomingTipAvatar(0));
		// The test expects clearing to empty the local list at once and to delete the server rows
		// later.
		ParseManager.ClearIncomingTips();
		assertEquals(0, ParseManager.GetIncomingTipsNum());
		assertTrue(holds(0, "Tips", "{\"tgt_id\":\"" + szMe + "\"}"));
	}

	@Test
	public void rewardsReachTheGameCoreWithTheirMapAndAreClaimedOnce() throws Exception
	{
		String szMe = login();
		// Parse stores the upload under a generated name, which the mall reward below points to as
		// its map file.
		JSONObject cMap = rest("POST", "files/map.dat", "MAP!");
		rest("POST", "classes/rewards", "{\"user_id\":\"" + szMe + "\",\"reward_id\":\"gift\",\"retrieved\":0,\"type\":\"diamond\",\"value\":50,\"remove_ad\":1}");
		rest("POST", "classes/rewards", "{\"user_id\":\"" + szMe + "\",\"reward_id\":\"mall\",\"type\":\"coin\",\"value\":10,\"remove_ad\":0,"
			+ "\"map\":{\"__type\":\"File\",\"name\":\"" + cMap.getString("name") + "\"}}");
		ParseManager.TryFetchRewards("gift");
		// The gift row has no map, so null; the mall row's map is the 4-byte "MAP!", reported as
		// [4].
		assertTrue(Game.told("OnReceiveRewardParam(gift, diamond, 50, 1, null)"));
		ParseManager.ClaimReward();
		assertTrue(holds(1, "rewards", "{\"user_id\":\"" + szMe + "\",\"reward_id\":\"gift\",\"retrieved\":1}"));
		ParseManager.TryFetchRewards("mall");
		assertTrue(Game.told("OnReceiveRewardParam(mall, coin, 10, 0, [4])"));
		// After ClaimReward the gift is marked retrieved, so the test expects this fetch to log
		// receiving 0 rewards.
		ParseManager.TryFetchRewards("gift");
		assertTrue(Game.await(() -> Game.log("HappyMall").contains("Received reward 0")));
	}
}
