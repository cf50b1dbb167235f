/*
 * Connects a game's native side to a Parse backend through static methods and shared static state.
 * initialize stores the activity, starts Parse once per process and logs in with an ID taken from
 * shared preferences, from a file in the public Downloads folder, or from a new anonymous account.
 * Most server work runs in the background: a Fetch or Search call clears a ready flag, and its
 * callback stores the result list in a static field and sets the flag. Native code polls that
 * flag, then reads rows by index through the getters. Other calls report straight to NativeMain,
 * and saving player data first checks the stored device ID.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.obsavik.happymall.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ParseManager {
    /**
     * Column names on the user object. PARSE_USER_ID is the built-in username column, which Login
     * fills with the object id.
     */
    private static final String PARSE_USER_ID        = "username";
    private static final String PARSE_USER_NAME      = "p_name";
    private static final String PARSE_USER_APPEAL    = "p_appeal";
    private static final String PARSE_USER_COINS     = "p_coin";
    private static final String PARSE_USER_LVL       = "p_lvl";
    private static final String PARSE_USER_AVATAR    = "p_icon";
    private static final String PARSE_USER_MAP       = "z_map";
    private static final String PARSE_USER_SKIP_RANK = "z_skip";
    private static final String PARSE_USER_DEVICE_TYPE = "p_dtype";
    private static final String PARSE_USER_ADS       = "z_ads";
    private static final String PARSE_USER_LANG      = "p_lang";

	/**
	 * Column names read from other classes' rows. PARSE_TOUR_SRC_NAME and PARSE_TOUR_LEVEL hold
	 * the same strings as PARSE_USER_NAME and PARSE_USER_LVL, so requests and tips carry the
	 * sender's name and level under the user columns.
	 */
	private static final String PARSE_CREATED_AT       = "createdAt";
	private static final String PARSE_UDID             = "z_udid";
	
	/**
	 * Columns shared by the "TourReq" and "Tips" classes: source user, target user, sender name
	 * and level, and status. Status is 0 for an open request and 1 once it has been answered.
	 */
	private static final String PARSE_TOUR_SRC_USER    = "src_id";
	private static final String PARSE_TOUR_TGT_USER    = "tgt_id";
	private static final String PARSE_TOUR_SRC_NAME    = "p_name";
	private static final String PARSE_TOUR_LEVEL       = "p_lvl";
	private static final String PARSE_TOUR_STATUS      = "status";
	
	/**
	 * Columns of the "rewards" class. TryFetchRewards reads these, and ClaimReward writes
	 * PARSE_REWARD_RETRIEVED.
	 */
	private static final String PARSE_REWARD_ID        = "user_id";
	private static final String PARSE_REWARD_RETRIEVED = "retrieved";
	private static final String PARSE_REWARD_STRING    = "reward_id";
	private static final String PARSE_REWARD_TYPE      = "type";
	private static final String PARSE_REWARD_VALUE     = "value";
	private static final String PARSE_REWARD_REMOVE_AD = "remove_ad";
	private static final String PARSE_REWARD_MAP       = "map";

	/**
	 * Columns of the "Follow" class: one row per follower/target pair.
	 */
	private static final String PARSE_FOLLOW_FOLLOW_ID = "follower_id";
    private static final String PARSE_FOLLOW_TARGET_ID = "target_id";
    
    /**
     * Shared-preferences key under which the login ID is stored.
     */
    private static final String PARSE_ID_KEY = "UserID";
	
	/**
	 * PARSE_DATA_TIME holds the play time that came with the last uploaded map. UpdateFile and
	 * FetchSelfServerData compare it with the client's time to decide which copy is newer.
	 */
	private static final String PARSE_DATA_TIME = "z_time";
	private static final String PARSE_USER_DIAMONDS = "z_dia";

    /**
     * Non-null between initialize and release. Most background callbacks test it and drop their
     * result once it is null, so late replies after release do nothing.
     */
    static Activity      m_cMaster  = null;
    /**
     * Set only by the login callbacks, so it stays null until an asynchronous login has completed.
     */
    static ParseUser     m_cSelf    = null;
    /**
     * The ID used as both username and password; it is also the value written into the follow,
     * tour and tip rows.
     */
    static String        m_cSelfID  = "";
    
	/**
	 * SharedPreferences file name and the key holding the device ID last accepted by
	 * HasMatchingUDID.
	 */
	private final static String PREFERENCE_FILE = "com.obsavik.util";
	private final static String SAVED_UDID       = "old_udid";
    
    //for ranking
    private static boolean               m_bRankFetched        = false;
    private static List<ParseUser>       m_cRankedUsers        = null;
    private static boolean               m_bAppealRankFetched  = false;
    private static List<ParseUser>       m_cAppealRankedUsers  = null;
    
    //for follow/unfollow
    private static boolean               m_bFollowingFetched   = false;
    private static List<ParseUser>       m_cFollowingUsers     = null;
    private static boolean               m_bFollowerFetched    = false;
    private static List<ParseUser>       m_cFollowerUsers      = null;
    /**
     * Follow and unfollow completion flags start as true, meaning idle. They drop to false while
     * an operation is in flight.
     */
    private static boolean               m_bFollowCompleted    = true;
    private static boolean               m_bUnfollowCompleted  = true;
    
    //for searching
    private static boolean               m_bSearchNameCompleted = false;
    private static List<ParseUser>       m_cSearchList          = null;
    private static boolean               m_bIncomingTourRequestsFetched = false;
    private static List<ParseObject>     m_cIncomingTourRequests        = null;
    private static boolean               m_bTourRequestHelped           = false;
    
    /**
     * Count of tips sent to the current target in the last day. The value 99 while unknown makes
     * GetCurrentAvailableTipNum return 0 until GetAvailableTipNum's query answers.
     */
    private static int                   m_nCurrentTipNum           = 99;
    private static List<ParseObject>     m_cIncomingTips            = null;
    
    /**
     * The single unclaimed reward row found by TryFetchRewards, kept until ClaimReward marks it
     * retrieved.
     */
    static ParseObject                   m_cReward                  = null;
    /**
     * Guards Parse.initialize, which may only run once per process even though initialize can be
     * called again with a new activity.
     */
    private static boolean               s_bParseInitialized        = false;
    
	/**
	 * Resets all cached query results and flags to their empty state and binds the new activity.
	 * It then starts an asynchronous login, so IsLoggedIn stays false until the login callback
	 * runs.
	 */
	public static void initialize(Activity cMain)
	{
		m_cMaster = cMain;
		m_cSelf = null;
		m_cSelfID = "";
		m_bRankFetched        = false;
	    m_cRankedUsers        = null;
	    m_bAppealRankFetched  = false;
	    m_cAppealRankedUsers  = null;
	    
	    m_bFollowingFetched   = false;
	    m_cFollowingUsers     = null;
	    m_bFollowerFetched    = false;
	    m_cFollowerUsers      = null;
	    m_bFollowCompleted    = true;
	    m_bUnfollowCompleted  = true;

	    m_bSearchNameCompleted = false;
	    m_cSearchList          = null;
	    m_bIncomingTourRequestsFetched = false;
	    m_cIncomingTourRequests        = null;
	    m_bTourRequestHelped           = false;
	    
	    m_nCurrentTipNum = 99;
	    m_cIncomingTips  = null;
	    
	    //initialize Parse once per process (a second initialize throws), on the server the settings name
	    if (!s_bParseInitialized)
	    {
	    	Parse.initialize(new Parse.Configuration.Builder(cMain).applicationId(NativeMain.GetParseAppID())
	    		.clientKey(NativeMain.GetParseClientKey()).server(cMain.getString(R.string.parse_server_url)).build());
	    	s_bParseInitialized = true;
	    }

		// Passing false keeps any device ID already stored on the server user.
		Login(false);
	}
	
	/**
	 * Clears only the activity and login state; cached lists stay until the next initialize. With
	 * m_cMaster null, pending callbacks discard their results.
	 */
	public static void release()
	{
		m_cMaster = null;
		m_cSelf = null;
		m_cSelfID = "";
	}

	/**
	 * Becomes true only after a login callback has stored the user. Every operation that needs the
	 * user returns early until then.
	 */
	public static boolean IsLoggedIn()
    {
    	return (null != m_cSelf);
    }
    
    public static String GetUserID()
    {
    	return m_cSelfID;
    }
    
    /**
     * Writes the player's profile fields, device model and this device's ID onto the logged-in
     * user and saves in the background. Nothing is written unless a user is logged in and
     * HasMatchingUDID accepts this device. That check stops a second device from overwriting a
     * profile that another device last claimed.
     */
    public static void UpdateSelfParam(String szName, int appeal, int coins, int diamond, int level, int avatar, int ads, int fraud, int nLang)
    {
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}

    	//if needed, ensure udid is saved
    	if (!HasMatchingUDID())
    	{
    		HLLog.Log("udid not matching!");
    		return;
    	}

    	try
    	{
			m_cSelf.put(PARSE_USER_NAME,      szName);
			m_cSelf.put(PARSE_USER_DIAMONDS,  diamond);
			m_cSelf.put(PARSE_USER_APPEAL,    appeal);
			m_cSelf.put(PARSE_USER_COINS,     coins);
			m_cSelf.put(PARSE_USER_LVL,       level);
			m_cSelf.put(PARSE_USER_AVATAR,    avatar);
			m_cSelf.put(PARSE_USER_DEVICE_TYPE, Build.MODEL);
			m_cSelf.put(PARSE_USER_ADS,         ads);
			// Writing the local device ID here claims the account for this device. Later
			// HasMatchingUDID checks on other devices compare against it.
			m_cSelf.put(PARSE_UDID,            UrlManager.GetUDID());
			m_cSelf.put(PARSE_USER_LANG,        nLang);
			m_cSelf.saveInBackground();
    	}
    	catch (Exception e)
    	{
    		HLLog.Log("Error saving:" + e.getMessage());
    		return;
    	}
    }
    
    /*
     * Try saving id to SD card
     */
    static void TrySaveIDToSDCard(String szUserID, boolean bForceSave)
    {
    	File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "HappyMallStory.id");
    	if (file == null || !file.exists() || bForceSave)
    	{
    		//write ID to file on SD card

    		String szFilePath = file.getAbsolutePath();
    		try
    		{
    			FileWriter fWriter = new FileWriter(szFilePath);
    			try
    			{
    				fWriter.write(szUserID);
    			}
    			finally
    			{
    				fWriter.close();
    			}
    		}
    		catch (IOException e)
    		{
    			HLLog.Log("unable to write to id file. Reason:" + e.getMessage());
    			return;
    		}
    		catch (Exception e)
    		{
    			HLLog.Log("unable to write to id file. Reason:" + e.getMessage());
    			return;
    		}
    	}
    	else
    	{
    		HLLog.Log("id file exist");
    	}
    }
    
    /**
     * Returns the first line of the Downloads ID file, or null when the file is missing or cannot
     * be read. Login uses it as the fallback when preferences hold no ID.
     */
    private static String TryGetSDCardID()
    {
    	String szSDCardID = null;

    	//check if the user id file exists on SD card
    	File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "HappyMallStory.id");
    	if (file != null && file.exists())
    	{
    		String szFilePath = file.getAbsolutePath();
    		try
    		{
    			BufferedReader reader = new BufferedReader(new FileReader(szFilePath));
    			try
    			{
    				szSDCardID = reader.readLine();
    			}
    			finally
    			{
    				reader.close();
    			}
    		}
    		catch (FileNotFoundException e)
    		{
    			HLLog.Log("unable to read from id file. Reason:" + e.getMessage());
    		}
    		catch (IOException e)
    		{
    			HLLog.Log("unable to read from id file. Reason:" + e.getMessage());
    		}
    		catch (Exception e)
    		{
    			HLLog.Log("unable to write to id file. Reason:" + e.getMessage());
    		}
    	}
    	else
    	{
    		HLLog.Log("id file does not exist");
    	}

		return szSDCardID;
    }
    
	/**
	 * Returns null when no activity is bound or no ID was ever saved. A null result sends Login to
	 * the SD-card file next.
	 */
	private static String GetSavedUserID()
	{
    	String szSavedID = null;
    	if (null != m_cMaster)
    	{
	    	// Restore preferences
	    	SharedPreferences settings = m_cMaster.getSharedPreferences(PREFERENCE_FILE, 0);
	    	szSavedID = settings.getString(PARSE_ID_KEY, null);
    	}
		return szSavedID;
    }
    
    /*
     * save user id
     * @param id (IN) user id
     */
    static void SaveUserID(String szID)
    {
    	if (null != m_cMaster)
    	{
			// We need an Editor object to make preference changes.
			// All objects are from android.context.Context
			SharedPreferences settings = m_cMaster.getSharedPreferences(PREFERENCE_FILE, 0);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(PARSE_ID_KEY, szID);
			edit.commit(); // Apply the edits!    		
    	}
    }
    
    /**
     * Returns the device ID that HasMatchingUDID last accepted, or null if none was saved or no
     * activity is bound.
     */
    private static String GetSavedUDID()
    {
       	String szUDID = null;

    	if (null != m_cMaster)
    	{
	    	// Restore preferences
	    	SharedPreferences settings = m_cMaster.getSharedPreferences(PREFERENCE_FILE, 0);
	    	szUDID = settings.getString(SAVED_UDID, null);
    	}
    	
    	return szUDID;
    }
    
    /**
     * A null ID is ignored, so a device without an ID never clears the stored value.
     */
    private static void SaveUDID(String szUDID)
    {
    	if (null != m_cMaster && null != szUDID)
    	{
			// We need an Editor object to make preference changes.
			// All objects are from android.context.Context
			SharedPreferences settings = m_cMaster.getSharedPreferences(PREFERENCE_FILE, 0);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(SAVED_UDID, szUDID);
			edit.commit(); // Apply the edits!
    	}
    }
    
    /**
     * Switches accounts. The new ID is stored in preferences and force-written to the SD file,
     * then the session is logged out. The next Login call therefore logs in as the new ID.
     */
    public static void OnChangeParseID(String szNewID) {
		SaveUserID(szNewID);
		TrySaveIDToSDCard(szNewID, true);

    	m_cSelf   = null;
    	m_cSelfID = null;	    	
    	ParseUser.logOut();
    }
    
	/**
	 * Picks the login ID in this order: preferences, then the SD-card file. It logs in with that
	 * ID as both username and password. With no ID, it creates an anonymous user and renames it to
	 * its object id, so every account is reachable by that one string. Calling it while logged in
	 * does nothing. With bClearUDID the stored device ID is removed from the server user, so the
	 * next HasMatchingUDID accepts whichever device saves first.
	 */
	public static void Login(boolean bClearUDID)
	{
		if (null != m_cSelf)
		{
			//already logged in
			return;
		}

		String szUserID = GetSavedUserID();
		HLLog.Log( "UserID:"+ szUserID);
		// Copied into a final local because the anonymous callback below must capture it.
		final boolean bClearUDIDF = bClearUDID;
		
		if (null == szUserID)
		{
			//test sd card
			szUserID = TryGetSDCardID();
			HLLog.Log( "UserID (SDCard):"+ szUserID);
		}
		
		try
		{
			if (null != szUserID)
			{
				final String szUserIDF = szUserID;
				HLLog.Log( "Logging in");
				ParseUser.logInInBackground(szUserID, szUserID,
						new LogInCallback() {
							@Override
							public void done(ParseUser user, ParseException e) {
								if (null == m_cMaster)
									return;

								if (null != user)
								{
									m_cSelf   = user;
									m_cSelfID = szUserIDF;
									
									if (bClearUDIDF)
									{
										//remove UDID, will be fresh next login
										m_cSelf.remove(PARSE_UDID);
										
										try
										{
											m_cSelf.saveInBackground();
										}
										catch (Exception e1)
										{
											HLLog.Log("Error occurred when clearing udid");
										}
									}
									
									HLLog.Log( "Logging in Success");
									SaveUserID(szUserIDF);
									// Writes the SD file only if it does not exist, so an ID
									// already stored there is not replaced by this login.
									TrySaveIDToSDCard(szUserIDF, false);
								}
								else
								{
									HLLog.Log( "Logging in Failure:" + e);
								}
							}
						});
			}
			else
			{
				// No existing id - Create a new anonymous user.
				ParseAnonymousUtils.logIn(new LogInCallback() {
					@Override
					public void done(ParseUser user, ParseException e) {
						if (e != null || user == null)
						{
							HLLog.Log( "Error Create new user");
							m_cSelf = null;
							return;
						}
						
						// use the object id as both user name and password
						final String szNewUserID = user.getObjectId();
						HLLog.Log("my new id:" + szNewUserID);
						if (null == szNewUserID)
						{
							HLLog.Log( "Error occurred");
							return;
						}
						
						final ParseUser cNewUser = user;
						cNewUser.setUsername(szNewUserID);
						cNewUser.setPassword(szNewUserID);
						// m_cSelf is assigned only after the rename is saved on the server.
						// Assigning it earlier could let profile saves race the username change.
						cNewUser.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException e) {
								if (null == m_cMaster)
									return;

								//failed to save?
								HLLog.Log("Save exception:" + e);
								if (null == e)
								{
									m_cSelf   = cNewUser;
									m_cSelfID = szNewUserID;

									SaveUserID(szNewUserID);
									TrySaveIDToSDCard(szNewUserID, false);
								}
							}
							
						});
					}
				});
			}
		}
		catch (Exception e)
		{
			// Clearing m_cSelf lets a later Login call try again, since Login returns early only
			// when a user is set.
			if (m_cMaster != null)
			{
				//explicitly set to null for a retry
				m_cSelf = null;
				
				HLLog.Log( "Error occurred during login:" + e.getMessage());
			}
		}
	}
	
	/**
	 * Uploads the map data unless the server copy is newer. Example: the server stores a time of
	 * 500 and uFileLapsedTime is 400, so only the profile fields are saved. At 500 or more the
	 * buffer is uploaded as a ParseFile. Once that upload succeeds, the file and time are attached
	 * to the user and saved together through UpdateSelfParam.
	 */
	public static void UpdateFile(int uFileLapsedTime,
			byte[] byBuffer,
			final String szName,
			final int appeal,
			final int coins,
			final int diamond,
			final int level,
			final int avatar,
			final int ads,
			final int fraud,
			final int nLang)
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
		
		if (m_cSelf.has(PARSE_DATA_TIME))
		{
			// A user without PARSE_DATA_TIME always takes the upload path.
			int uTime = m_cSelf.getInt(PARSE_DATA_TIME);
			if (uTime > uFileLapsedTime)
			{
				UpdateSelfParam(szName,
						appeal,
						coins,
						diamond,
						level,
						avatar,
						ads,
						fraud,
						nLang);
				return;
			}
		}
		
        // The file must be saved before the user can reference it, so the user fields are written
        // only in the save callback.
        final ParseFile file = new ParseFile("map.dat", byBuffer);
    	final int uFileLapsedTimeF = uFileLapsedTime;

    	file.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (null == m_cMaster)
					return;
				if (null == e && null != m_cSelf)
				{
					try
					{
						m_cSelf.put(PARSE_USER_MAP,       file);
						// These two puts are only sent to the server by UpdateSelfParam's save. If
						// its device check fails they stay unsaved on the local object.
						m_cSelf.put(PARSE_DATA_TIME,      uFileLapsedTimeF);
						UpdateSelfParam(szName,
								appeal,
								coins,
								diamond,
								level,
								avatar,
								ads,
								fraud,
								nLang);

					}
					catch (Exception exp)
					{
						HLLog.Log( "Error updating:" + exp.getMessage() );
					}
				}
			}// end of done()
    		
    	});
	}
	
	/**
	 * Queries up to 100 users who share nLang, are not flagged to skip ranking, are under the coin
	 * and diamond caps and have a stored play time above 10000. Results are sorted by coins or by
	 * appeal. The two rankings keep separate flags and lists, so both can be loaded at once. On
	 * error the list becomes null and the flag stays false.
	 */
	public static void FetchRankings(boolean bCoinRank, int nLang)
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log( "Error!");
    		return;
    	}
		
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereNotEqualTo(PARSE_USER_SKIP_RANK, 1);
		query.whereLessThan(PARSE_USER_COINS, 200000000);
		query.whereLessThan(PARSE_USER_DIAMONDS, 20000);
		query.whereEqualTo(PARSE_USER_LANG, nLang);
		query.whereGreaterThan(PARSE_DATA_TIME, 10000);

		if (bCoinRank)
		{
			m_bRankFetched = false;
			query.orderByDescending(PARSE_USER_COINS);
		}
		else
		{
			m_bAppealRankFetched = false;
			query.orderByDescending(PARSE_USER_APPEAL);
		}
		query.setLimit(100);
		// NETWORK_ELSE_CACHE serves the cached result of the same query when the network request
		// fails.
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		
		// Copied to a final local so the callback knows which ranking list to fill.
		final boolean bCoinRankF = bCoinRank; 
		query.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> userList, ParseException err) {
				if (null == m_cMaster)
					return;
				
				if (bCoinRankF)
				{
					if (null == err)
					{
						m_bRankFetched = true;
						m_cRankedUsers = userList;
					}
					else
					{
						m_cRankedUsers = null;
					}					
				}
				else //appeal
				{
					if (null == err)
					{
						m_bAppealRankFetched = true;
						m_cAppealRankedUsers = userList;
					}
					else
					{
						m_cAppealRankedUsers = null;
					}					
				}
			}
			
		});
	}
	
	/**
	 * True only after the matching FetchRankings query succeeded.
	 */
	public static boolean IsRankingsFetched(boolean bCoinRank)
	{
		return (bCoinRank) ? m_bRankFetched : m_bAppealRankFetched;
	}
	
	/**
	 * Returns 0 for a ranking that is not loaded or failed, which makes it a safe bound for the
	 * index getters below.
	 */
	public static int GetRankingNum(boolean bCoinRank)
	{
		List<ParseUser> cRankedUsers = (bCoinRank) ? m_cRankedUsers : m_cAppealRankedUsers;
		return (null == cRankedUsers) ? 0 : cRankedUsers.size();
	}
	
	/**
	 * The ranked-user getters expect the chosen list to be loaded. An index at or past its end
	 * yields an empty string or 0, as does a missing column.
	 */
	public static String GetRankedUserID(boolean bCoinRank, int nIndex)
	{
		List<ParseUser> cRankedUsers = (bCoinRank) ? m_cRankedUsers : m_cAppealRankedUsers;
		if (cRankedUsers.size() <= nIndex)
			return "";

		ParseUser cUser = cRankedUsers.get(nIndex);
		return cUser.getObjectId();
	}

	public static String GetRankedUserName(boolean bCoinRank, int nIndex)
	{
		List<ParseUser> cRankedUsers = (bCoinRank) ? m_cRankedUsers : m_cAppealRankedUsers;
		if (cRankedUsers.size() <= nIndex)
			return "";
		
		ParseUser cUser = cRankedUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_NAME))
			return "";
		
		return (String) cUser.get(PARSE_USER_NAME);
	}
	
	public static int GetRankedUserLevel(boolean bCoinRank, int nIndex)
	{
		List<ParseUser> cRankedUsers = (bCoinRank) ? m_cRankedUsers : m_cAppealRankedUsers;
		if (cRankedUsers.size() <= nIndex)
			return 0;

		ParseUser cUser = cRankedUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_LVL))
			return 0;
		
		return (Integer) cUser.get(PARSE_USER_LVL);
	}
	
	public static int GetRankedUserCoins(boolean bCoinRank, int nIndex)
	{
		List<ParseUser> cRankedUsers = (bCoinRank) ? m_cRankedUsers : m_cAppealRankedUsers;
		if (cRankedUsers.size() <= nIndex)
			return 0;

		ParseUser cUser = cRankedUsers.get(nIndex);
		// The score column follows the ranking type: coins for the coin ranking, appeal otherwise.
		String szKey = (bCoinRank) ? PARSE_USER_COINS : PARSE_USER_APPEAL;
		if (!cUser.containsKey(szKey))
			return 0;
		
		return (Integer) cUser.get(szKey);
	}
	

	public static int GetRankedUserAvatar(boolean bCoinRank, int nIndex)
	{
		List<ParseUser> cRankedUsers = (bCoinRank) ? m_cRankedUsers : m_cAppealRankedUsers;
		if (cRankedUsers.size() <= nIndex)
			return 0;
		
		ParseUser cUser = cRankedUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_AVATAR))
			return 0;
		
		return (Integer) cUser.get(PARSE_USER_AVATAR);
	}
	
	/**
	 * Finds a user by username, which equals the object id for accounts made by Login, and
	 * downloads that user's stored map file. The outcome always goes to NativeMain.OnFetchFile, as
	 * (true, bytes) or (false, null). It is sent only while an activity is bound, and there is one
	 * failure branch for each step that can come up empty.
	 */
	public static void FetchFile(String szUserID)
	{
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo(PARSE_USER_ID, szUserID);
        query.setLimit(100);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        
        HLLog.Log("Finding user: " + szUserID);
        query.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> userList, ParseException err) {
				
				if (err != null)
				{
					HLLog.Log("error occurred: " + err.getLocalizedMessage());
					if (null != m_cMaster)
						NativeMain.OnFetchFile(false, null);
					return;
				}

				if (userList == null || userList.isEmpty())
				{
					HLLog.Log("user not found");
					if (null != m_cMaster)
						NativeMain.OnFetchFile(false, null);
					return;
				}
				
				// Only the first match is used; usernames are unique in Parse, so at most one user
				// should match.
				ParseUser pUser = userList.get( 0 );
				if (null == pUser)
				{
					HLLog.Log("no user in list");
					if (null != m_cMaster)
						NativeMain.OnFetchFile(false, null);
					return;
				}
				
				//extract file out
				final ParseFile file = (ParseFile) pUser.get(PARSE_USER_MAP);
				if (null == file)
				{
					HLLog.Log("no uploading was done.");
					if (null != m_cMaster)
						NativeMain.OnFetchFile(false, null);
					return;
				}
				
				HLLog.Log("PARSE fetch file 2");

				file.getDataInBackground(new GetDataCallback() {

					@Override
					public void done(byte[] data, ParseException e) {
						if (e != null)
						{
							HLLog.Log("fetch file has error");
							if (null != m_cMaster)
								NativeMain.OnFetchFile(false, null);
							return;
						}
						
						// A zero-length file counts as failure, so native code never receives an
						// empty map.
						if (null == data  || data.length <= 0)
						{
							HLLog.Log("data null or 0 length");
							if (null != m_cMaster)
								NativeMain.OnFetchFile(false, null);
							return;					
						}
						
						if (null != m_cMaster)
						{
							HLLog.Log("file fetched successfully");
							NativeMain.OnFetchFile(true, data);
						}
						else
						{
							HLLog.Log("master is null");							
						}
					}
					
				});
			}

        });
	}
	
	/**
	 * Fills the following list (bFollowing true) or the followers list with up to 100 users. A
	 * join does the work: the inner query selects Follow rows on one side of the pair, and users
	 * are matched where their username equals the ID on the other side. Example: for followers,
	 * rows with target_id equal to our ID give their follower_id values, which match usernames.
	 */
	public static void FetchList(boolean bFollowing)
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
    	
    	final boolean bFollowingFlag = bFollowing;
    	
    	// Reassigned in both branches; the starting value is never used.
    	String szKeyInQuery = PARSE_FOLLOW_TARGET_ID;
    	ParseQuery<ParseUser> cJoinQuery = new ParseQuery<ParseUser>("Follow");
    	if (bFollowing)
    	{
    		m_bFollowingFetched = false;

    		szKeyInQuery = PARSE_FOLLOW_TARGET_ID;
    		cJoinQuery.whereEqualTo(PARSE_FOLLOW_FOLLOW_ID, m_cSelfID);
    	}
    	else
    	{
    		m_bFollowerFetched  = false;

    		szKeyInQuery = PARSE_FOLLOW_FOLLOW_ID;
    		cJoinQuery.whereEqualTo(PARSE_FOLLOW_TARGET_ID, m_cSelfID);
    	}
    	
    	ParseQuery<ParseUser> cUserQuery = ParseUser.getQuery();
    	cUserQuery.whereMatchesKeyInQuery(PARSE_USER_ID, szKeyInQuery, cJoinQuery);

		cUserQuery.setLimit(100);
		cUserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

		cUserQuery.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> userList, ParseException e) {
				
				if (null == m_cMaster)
					return;

				if (e != null)
				{
					if (bFollowingFlag)
					{
						m_cFollowingUsers = null;
					}
					else
					{
						m_cFollowerUsers  = null;
					}
				}
				else
				{
					if (bFollowingFlag)
					{
						m_bFollowingFetched = true;
						m_cFollowingUsers   = userList;						
					}
					else
					{
						m_bFollowerFetched  = true;
						m_cFollowerUsers    = userList;
					}
				}	    		
			}
		}); //cUserQuery.findInBackground
	}
	
	/**
	 * True only after the matching FetchList query succeeded.
	 */
	public static boolean IsListFetched(boolean bFollowing)
	{
		return (bFollowing) ? m_bFollowingFetched : m_bFollowerFetched;
	}

	/**
	 * Returns 0 for a list that is not loaded, so it is a safe bound for the getters.
	 */
	public static int GetListNum(boolean bFollowing)
	{
		List<ParseUser> cUsers = (bFollowing) ? m_cFollowingUsers : m_cFollowerUsers;
		return (null == cUsers) ? 0 : cUsers.size();
	}

	/**
	 * The list getters expect the chosen list to be loaded. An index past its end, or a missing
	 * column, yields "" or 0.
	 */
	public static String GetListUserID(boolean bFollowing, int nIndex)
	{
		List<ParseUser> cUsers = (bFollowing) ? m_cFollowingUsers : m_cFollowerUsers;
		if (cUsers.size() <= nIndex)
			return "";

		ParseUser cUser = cUsers.get(nIndex);
		return cUser.getObjectId();
	}

	public static String GetListUserName(boolean bFollowing, int nIndex)
	{
		List<ParseUser> cUsers = (bFollowing) ? m_cFollowingUsers : m_cFollowerUsers;
		if (cUsers.size() <= nIndex)
			return "";
		
		ParseUser cUser = cUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_NAME))
			return "";
		
		return (String) cUser.get(PARSE_USER_NAME);
	}
	
	public static int GetListUserLevel(boolean bFollowing, int nIndex)
	{
		List<ParseUser> cUsers = (bFollowing) ? m_cFollowingUsers : m_cFollowerUsers;
		if (cUsers.size() <= nIndex)
			return 0;

		ParseUser cUser = cUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_LVL))
			return 0;
		
		return (Integer) cUser.get(PARSE_USER_LVL);
	}
	
	public static int GetListUserAvatar(boolean bFollowing, int nIndex)
	{
		List<ParseUser> cUsers = (bFollowing) ? m_cFollowingUsers : m_cFollowerUsers;
		if (cUsers.size() <= nIndex)
			return 0;
		
		ParseUser cUser = cUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_AVATAR))
			return 0;
		
		return (Integer) cUser.get(PARSE_USER_AVATAR);
	}
	
	/**
	 * Looks up the target by object id before creating a Follow row, so no row is written for an
	 * unknown ID. The found user is appended to the cached following list, so the UI sees it
	 * without a refetch. IsFollowCompleted goes false at the start and true once the lookup
	 * answers, whether or not the target existed.
	 */
	public static void PerformFollow(String szTargetUserID)
	{
		m_bFollowCompleted = false;

		if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		m_bFollowCompleted = true;
    		return;
    	}
		
		final String szTargetID = szTargetUserID;
		ParseQuery<ParseUser> cUserQuery = ParseUser.getQuery();
		
		cUserQuery.getInBackground(szTargetUserID, new GetCallback<ParseUser>() {

			@Override
			public void done(ParseUser object, ParseException e) {
				if (null == m_cMaster)
					return;

				if (null != object && null == e)
				{
					ParseObject follow = new ParseObject("Follow");
					follow.put(PARSE_FOLLOW_FOLLOW_ID, m_cSelfID);
					follow.put(PARSE_FOLLOW_TARGET_ID, szTargetID);
					// Saved without a callback; the local list is updated before the server
					// confirms.
					follow.saveInBackground();
					
					if (null != m_cFollowingUsers)
						m_cFollowingUsers.add(object);
				}
				m_bFollowCompleted = true;
			} //end of done

       } );

	}
	
	/**
	 * Removes the target from the cached following list first. If that list is loaded and does not
	 * contain the target, it stops without touching the server. Otherwise it deletes every
	 * matching Follow row, so duplicate rows from repeated follows all go. IsUnFollowCompleted
	 * reports when the query has answered.
	 */
	public static void UnFollow(String szTargetUserID)
	{
		m_bUnfollowCompleted = false;

		if ( null == m_cSelf )
    	{
    		HLLog.Log("Error!");
    		m_bUnfollowCompleted = true;
    		return;
    	}
		
		//remove from local list, according to behavior
		if (null != m_cFollowingUsers)
		{
			int nNum = m_cFollowingUsers.size();
			int nIndex = 0;
			for (; nNum > nIndex; ++nIndex)
			{
				ParseObject cUser = m_cFollowingUsers.get(nIndex);
				String szID = cUser.getObjectId();
				if (szID.equals(szTargetUserID))
				{
					m_cFollowingUsers.remove(nIndex);
					break;
				}
			} //end of for

			// nIndex reaches nNum only when the loop ran to the end without a match, because a
			// match breaks out early.
			if (nNum == nIndex)
			{
				HLLog.Log("Error!");
				m_bUnfollowCompleted = true;
				return;
			}
		}
		
		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("Follow");
		cQuery.whereEqualTo(PARSE_FOLLOW_FOLLOW_ID, m_cSelfID);
		cQuery.whereEqualTo(PARSE_FOLLOW_TARGET_ID, szTargetUserID);
		cQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> userList, ParseException e) {
				if (null == m_cMaster)
					return;

				if (null == e && null != userList)
				{
					//delete in database
					int nObjNum = userList.size();
					for (int nIndex = 0; nObjNum > nIndex; ++nIndex)
					{
						ParseObject cObj = userList.get(nIndex);
						cObj.deleteInBackground();
					}
					
					m_bUnfollowCompleted = true;
				}
				else
				{
					HLLog.Log("Error!");
					m_bUnfollowCompleted = true;
				}			
			}
		});
	}
	
	public static boolean IsFollowCompleted()
	{
		return m_bFollowCompleted;
	}
	
	public static boolean IsUnFollowCompleted()
	{
		return m_bUnfollowCompleted;
	}
	
	/**
	 * Looks up a user by object id and always reports to NativeMain.OnSearchCallback, unless the
	 * activity is gone. A missing user, or a missing column, is reported with empty name, level 0
	 * and avatar 0. The searched ID is always echoed back.
	 */
	public static void SearchUser(String szUserID)
	{
		final String szSearchID = szUserID;
		ParseQuery<ParseUser> cUserQuery = ParseUser.getQuery();
		cUserQuery.getInBackground(szUserID, new GetCallback<ParseUser>() {

			@Override
			public void done(ParseUser object, ParseException e) {
				if (null == m_cMaster)
					return;
				
				boolean bFound = (null != object && null == e);
				String szName = "";
				int nLevel = 0;
				int nAvatar = 0;
				
				if (bFound)
				{
					if (object.has(PARSE_USER_NAME))
					{
						szName = object.getString(PARSE_USER_NAME);
					}
					
					if (object.has(PARSE_USER_LVL))
					{
						nLevel = object.getInt(PARSE_USER_LVL);					
					}
					
					if (object.has(PARSE_USER_AVATAR))
					{
						nAvatar = object.getInt(PARSE_USER_AVATAR);
					}
				}
				
				NativeMain.OnSearchCallback(bFound, szName, szSearchID, nLevel, nAvatar);
			}
			
		});
	}
	
	/**
	 * Keeps one TourReq row per sender: the first existing row for our ID is reused, otherwise a
	 * new one is created. Target, name, avatar, level and status 0 are then overwritten, so a new
	 * request replaces the old one and reopens it. The saved row's object id goes to
	 * NativeMain.SendTourRequestCallback for later polling with GetTourResult.
	 */
	public static void SendTourRequest(String szUserID, String szName, int nLevel, int nAvatar, int uEndDate)
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
    	
		final String szUserIDF = szUserID;
		final String szNameF   = szName;
		final int nLevelF      = nLevel;
		final int nAvatarF     = nAvatar;
		
		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("TourReq");
		cQuery.whereEqualTo(PARSE_TOUR_SRC_USER, m_cSelfID);
		cQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> cRequestList, ParseException e) {
				if (null == m_cMaster)
					return;
				
				if (null == e && null != cRequestList)
				{
					ParseObject cRequest = null;
					if (cRequestList.size() > 0)
					{
						cRequest = cRequestList.get(0);
					}
					else
					{
						cRequest = new ParseObject("TourReq");
						cRequest.put(PARSE_TOUR_SRC_USER, m_cSelfID);
					}
					
					final ParseObject cSaveObj =  cRequest;
					cRequest.put(PARSE_TOUR_TGT_USER, szUserIDF);
					cRequest.put(PARSE_TOUR_SRC_NAME, szNameF);
					cRequest.put(PARSE_USER_AVATAR, nAvatarF);
					cRequest.put(PARSE_TOUR_LEVEL, nLevelF);
					cRequest.put(PARSE_TOUR_STATUS, 0);
					cRequest.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (null == m_cMaster)
								return;

							HLLog.Log("Save Tour request:" + e);
							if (null == e)
							{
								NativeMain.SendTourRequestCallback(cSaveObj.getObjectId());									
							}
						} //end of done
						
					});
				}
				else
				{
					HLLog.Log("Error!");
				}
				
			}
			
		});
	}
	
	/*
	 * Fetch incoming tour requests
	 */
	public static void FetchIncomingTourRequests(int uEndDate)
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
    	
    	m_bIncomingTourRequestsFetched = false;
    	ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("TourReq");
    	cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, m_cSelfID);
    	cQuery.whereEqualTo(PARSE_TOUR_STATUS, 0);
    	cQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> requestList, ParseException e) {
				if (null == m_cMaster)
					return;
				
				if (null != e || null == requestList)
					return;
				
				//set in cache
				m_cIncomingTourRequests = requestList;
				m_bIncomingTourRequestsFetched = true;				
			}
    		
    	});

	}
	
	public static boolean IsIncomingTourRequestsFetched()
	{
		return m_bIncomingTourRequestsFetched;
	}
	
	/**
	 * Returns 0 while no requests are cached.
	 */
	public static int GetIncomingTourRequestNum()
	{
		return (null == m_cIncomingTourRequests) ? 0 : m_cIncomingTourRequests.size();
	}
	
	/**
	 * The incoming-request getters expect a cached list. Past the end or with the column absent
	 * they return "" or 0.
	 */
	public static String GetIncomingTourUserName(int nIndex)
	{
		if (m_cIncomingTourRequests.size() <= nIndex)
			return "";
		
		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
		String szName = "";
		if (cObj.has(PARSE_TOUR_SRC_NAME))
		{
			szName = cObj.getString(PARSE_TOUR_SRC_NAME);
		}
		
		return szName;
	}
	
	public static int GetIncomingTourLevel(int nIndex)
	{
		if (m_cIncomingTourRequests.size() <= nIndex)
			return 0;
		
		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
		int nLevel = 0;
		if (cObj.has(PARSE_TOUR_LEVEL))
		{
			nLevel = cObj.getInt(PARSE_TOUR_LEVEL);
		}
		
		return nLevel;		
	}
	
	public static int GetIncomingTourAvatar(int nIndex)
	{
		if (m_cIncomingTourRequests.size() <= nIndex)
			return 0;

		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
		int nAvatar = 0;
		if (cObj.has(PARSE_USER_AVATAR))
		{
			nAvatar = cObj.getInt(PARSE_USER_AVATAR);
		}

		return nAvatar;
	}
	
	/**
	 * Answers all cached requests at once: each row's status is set to 1 and all are saved in one
	 * batch. The cache is then dropped, so GetIncomingTourRequestNum returns 0 until the next
	 * fetch. The sender sees status 1 through GetTourResult.
	 */
	public static void ReplyTourRequest()
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
    	
    	if ( null == m_cIncomingTourRequests)
    		return;
    	
    	int nNum = m_cIncomingTourRequests.size();
    	for (int nIndex = 0; nNum > nIndex; ++nIndex)
    	{
    		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
    		cObj.put(PARSE_TOUR_STATUS, 1);
    	}
    	
    	ParseObject.saveAllInBackground(m_cIncomingTourRequests);
    	m_cIncomingTourRequests = null;
	}
	
	/**
	 * Re-reads our own request row by its object id. It sets the helped flag only when status is
	 * 1; any other status, or a failed lookup, leaves it false.
	 */
	public static void GetTourResult(String szID)
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
    	
    	m_bTourRequestHelped = false;
    	
    	ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("TourReq");
    	cQuery.getInBackground(szID, new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject object, ParseException e) {
				if (null == m_cMaster)
					return;

				if (null != object && null == e)
				{
					if (object.has(PARSE_TOUR_STATUS))
					{
						if (1 == object.getInt(PARSE_TOUR_STATUS))
						{
							HLLog.Log("Tour Request Helped!");
							m_bTourRequestHelped = true;
							return;
						}
					}
				}
				else
				{
					HLLog.Log("unable to fetch result");
				}
				
			}// end of done
			
    	});
	}
	
	/**
	 * Reads and clears the helped flag, so each answered request is reported to the caller once.
	 */
	public static boolean GetTourRequestResult()
	{
		boolean bResult = false;
		if (m_bTourRequestHelped)
		{
			m_bTourRequestHelped = false;
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Counts Tips rows we sent to szTgtID whose createdAt falls within one calendar day before
	 * now. The count goes to m_nCurrentTipNum, and until the query answers it is held at 99 so no
	 * tip is offered. On error it stays at 99.
	 */
	public static void GetAvailableTipNum(String szTgtID)
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
    	
    	m_nCurrentTipNum = 99;
    	
    	//yesterday's date
    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.DATE, -1);
    	Date cYesterday = cal.getTime();
    	
    	ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("Tips");
    	cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, szTgtID);
		cQuery.whereEqualTo(PARSE_TOUR_SRC_USER, m_cSelfID);
		cQuery.whereGreaterThan(PARSE_CREATED_AT, cYesterday);
		cQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> requestList, ParseException e) {
				if (null == m_cMaster)
					return;
				
				if (null != e || null == requestList)
					return;
				
				//set in cache
				m_nCurrentTipNum = requestList.size();
			}
    		
    	});
	}
	
	/**
	 * Sets the count back to 99 so no tip is offered until the next query answers.
	 */
	public static void ClearAvailableTipNum()
	{
		m_nCurrentTipNum = 99;
	}
	
	/**
	 * Allows one tip per target per day. Example: a count of 0 gives 1 - 0 = 1, while a count of
	 * 1, or 99 while unknown, gives 0 because 1 <= count.
	 */
	public static int GetCurrentAvailableTipNum()
	{
		int nAvailableNum = 1;
		return (nAvailableNum <= m_nCurrentTipNum) ? 0 : nAvailableNum - m_nCurrentTipNum;
	}
	
	/**
	 * The count is raised before the save, so GetCurrentAvailableTipNum drops to 0 at once.
	 * Example: 0 becomes 1, and the next call returns 0.
	 */
	public static void TryTipUser(String szTargetID, String szName, int nAvatar, int nX, int nY)
	{
		if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
		
		//save
		m_nCurrentTipNum++;
		
		ParseObject tip = new ParseObject("Tips");
		tip.put(PARSE_TOUR_SRC_USER, m_cSelfID);
		tip.put(PARSE_TOUR_TGT_USER, szTargetID);
		tip.put(PARSE_TOUR_SRC_NAME, szName);
		tip.put(PARSE_USER_AVATAR, nAvatar);
		tip.saveInBackground();
	}

	/**
	 * Caches every Tips row aimed at our ID, with no date limit. On error the previous cache is
	 * kept.
	 */
	public static void FetchIncomingTips()
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
    	
    	ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("Tips");
    	cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, m_cSelfID);
    	cQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> tipsList, ParseException e) {
				if (null == m_cMaster)
					return;
				
				if (null == tipsList || null != e)
				{
					HLLog.Log("Error occurred");
					return;
				}

				m_cIncomingTips = tipsList;
			}
    		
    	});
	}
	
	/**
	 * Returns 0 while no tips are cached.
	 */
	public static int GetIncomingTipsNum()
	{
		return (null == m_cIncomingTips) ? 0 : m_cIncomingTips.size();
	}
	
	/**
	 * The tip getters expect a cached list; an index past its end returns "" or 0.
	 */
	public static String GetTipUserName(int nIndex)
	{
		if (m_cIncomingTips.size() <= nIndex)
			return "";
		
		ParseObject cObj = m_cIncomingTips.get(nIndex);
		String szName = "";
		if (cObj.has(PARSE_TOUR_SRC_NAME))
		{
			szName = cObj.getString(PARSE_TOUR_SRC_NAME);
		}
		
		return szName;		
	}
	
	public static String GetTipUserID(int nIndex)
	{
		if (m_cIncomingTips.size() <= nIndex)
			return "";

		ParseObject cObj = m_cIncomingTips.get(nIndex);
	    return cObj.getString(PARSE_TOUR_SRC_USER);
	}
	
	public static int GetIncomingTipAvatar(int nIndex)
	{
		if (m_cIncomingTips.size() <= nIndex)
			return 0;

		ParseObject cObj = m_cIncomingTips.get(nIndex);
		int nAvatar = 0;
		if (cObj.has(PARSE_USER_AVATAR))
		{
			nAvatar = cObj.getInt(PARSE_USER_AVATAR);
		}

		return nAvatar;
	}
	
	/**
	 * Deletes every cached tip from the server in the background and drops the cache, so each tip
	 * is shown once.
	 */
	public static void ClearIncomingTips()
	{
    	if (null != m_cIncomingTips)
    	{
	    	int nNum = m_cIncomingTips.size();
	    	for (int nIndex = 0; nNum > nIndex; ++nIndex)
	    	{
	    		ParseObject cObj = m_cIncomingTips.get(nIndex);
	    		cObj.deleteInBackground();
	    		
	    	} //end of for
    	}
    	
		m_cIncomingTips = null;
	}
	
	//returns true if udid saved is the same as the udid of this device
	private static boolean HasMatchingUDID()
	{
		if (null == m_cSelf)
			return false;
		
		boolean bMatch = false;

		String szMyUDID = UrlManager.GetUDID();
		if (!m_cSelf.has(PARSE_UDID))
		{
			SaveUDID(szMyUDID);
			return true;
		}
		
		String szUDID = m_cSelf.getString(PARSE_UDID);
		if (szUDID.equals(szMyUDID))
		{
			//save to preference again
			SaveUDID(szMyUDID);
			bMatch = true;
		}
		else
		{
			//allow update if last saved UDID has the same value
			String szSavedUDID = GetSavedUDID();
			if (null == szSavedUDID)
			{
				//nothing saved yet, accept this device
				SaveUDID(szMyUDID);
				bMatch = true;
			}
			else if (szUDID.equals(szSavedUDID))
			{
				SaveUDID(szMyUDID);
				bMatch = true;
			}
		}
		
		return bMatch;
	}
	
	/**
	 * Offers the server's saved map to native code only when it is not older than the local game.
	 * Example: server time 300 against nCurrentPlayTime 400 reports (false, null), while 400 or
	 * more downloads the file. Every outcome after the device check reaches
	 * NativeMain.OnFetchSelfServerData.
	 */
	public static void FetchSelfServerData(int nCurrentPlayTime)
	{
		if (null == m_cSelf || null == m_cMaster)
			return;
		
		if (!HasMatchingUDID())
		{
			HLLog.Log("udid problem");
			NativeMain.OnFetchSelfServerData(false, null);
			return;
		}
		
		// A user without a stored time skips this comparison and depends only on whether a map
		// file exists.
		if (m_cSelf.has(PARSE_DATA_TIME))
		{
			final int nDataTime = m_cSelf.getInt(PARSE_DATA_TIME);
			HLLog.Log("Server Time:" + nDataTime + " Current:" + nCurrentPlayTime);
			if (nDataTime < nCurrentPlayTime)
			{
				HLLog.Log("client newer");
				NativeMain.OnFetchSelfServerData(false, null);
				return;
			}
		}

		if (!m_cSelf.has(PARSE_USER_MAP))
		{
			HLLog.Log("client newer");
			NativeMain.OnFetchSelfServerData(false, null);
			return;
		}

		//extract file out
		final ParseFile file = (ParseFile) m_cSelf.get(PARSE_USER_MAP);
		
		file.getDataInBackground(new GetDataCallback() {

			@Override
			public void done(byte[] data, ParseException e) {
				if (null == data || null != e || data.length == 0)
				{
					NativeMain.OnFetchSelfServerData(false, null);
					return;
				}
				
				HLLog.Log("load complete size:" + data.length);
				NativeMain.OnFetchSelfServerData(true, data);
			}
			
		});
	}
	
	/**
	 * Loads up to 100 users whose stored name equals szName exactly. Unlike the rankings, the
	 * completion flag is set on error too, with a null list, so a poll always ends once the query
	 * answers.
	 */
	public static void SearchUsersByName(String szName)
	{
    	if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}

    	m_bSearchNameCompleted = false;
    	ParseQuery<ParseUser> cUserQuery = ParseUser.getQuery();
    	cUserQuery.whereEqualTo(PARSE_USER_NAME, szName);
		cUserQuery.setLimit(100);
		cUserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		
		cUserQuery.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> userList, ParseException e) {
				
				if (null == m_cMaster)
					return;

				m_bSearchNameCompleted = true;
				if (null == e)
				{
					m_cSearchList = userList;
				}
				else
				{
					m_cSearchList = null;
				}
			}
			
		});
	}
	
	public static boolean IsSearchListFetched()
	{
		return m_bSearchNameCompleted;
	}
	
	/**
	 * Returns 0 after a failed or not-yet-finished search.
	 */
	public static int GetSearchListNum()
	{
		List<ParseUser> cUsers = m_cSearchList;
		return (null == cUsers) ? 0 : cUsers.size();
	}
	
	/**
	 * The search getters expect a loaded list; past its end or with the column absent they return
	 * "" or 0.
	 */
	public static String GetSearchListUserID(int nIndex)
	{
		List<ParseUser> cUsers = m_cSearchList;
		if (cUsers.size() <= nIndex)
			return "";

		ParseUser cUser = cUsers.get(nIndex);
		return cUser.getObjectId();
	}

	public static String GetSearchListName(int nIndex)
	{
		List<ParseUser> cUsers = m_cSearchList;
		if (cUsers.size() <= nIndex)
			return "";
		
		ParseUser cUser = cUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_NAME))
			return "";
		
		return (String) cUser.get(PARSE_USER_NAME);
	}
	
	public static int GetSearchListLevel(int nIndex)
	{
		List<ParseUser> cUsers = m_cSearchList;
		if (cUsers.size() <= nIndex)
			return 0;

		ParseUser cUser = cUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_LVL))
			return 0;
		
		return (Integer) cUser.get(PARSE_USER_LVL);
	}
	
	public static int GetSearchListAvatar(int nIndex)
	{
		List<ParseUser> cUsers = m_cSearchList;
		if (cUsers.size() <= nIndex)
			return 0;
		
		ParseUser cUser = cUsers.get(nIndex);
		if (!cUser.containsKey(PARSE_USER_AVATAR))
			return 0;
		
		return (Integer) cUser.get(PARSE_USER_AVATAR);
	}
	
	/*
	 * Try to fetch rewards
	 * @param szRewardID (IN) reward id
	 */
	public static void TryFetchRewards(String szRewardID)
	{
		if (null == m_cSelf)
    	{
    		HLLog.Log("Error!");
    		return;
    	}
		
		final String szRewardIDF = szRewardID;

		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("rewards");
		cQuery.whereEqualTo(PARSE_REWARD_ID, m_cSelfID);
		cQuery.whereNotEqualTo(PARSE_REWARD_RETRIEVED, 1);
		cQuery.whereEqualTo(PARSE_REWARD_STRING, szRewardID);
		cQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> cRewardList, ParseException e) {
				
				if (null == m_cMaster)
					return;
				if (null != e || null == cRewardList)
				{
					HLLog.Log("Error occurred");
					return;
				}
				
				HLLog.Log("Received reward " + cRewardList.size());
				if ( 1 != cRewardList.size())
				{
					HLLog.Log("Error occurred");
					return;
				}
			
				m_cReward = cRewardList.get(0);
				if (null == m_cReward)
					return;
				
				// Read into final locals so the nested download callback can pass them on after
				// m_cReward may have changed.
				final String szTypeF = m_cReward.getString(PARSE_REWARD_TYPE);
				final int nValueF = m_cReward.getInt(PARSE_REWARD_VALUE);
				final int nAdF = m_cReward.getInt(PARSE_REWARD_REMOVE_AD);
				
				if (m_cReward.containsKey(PARSE_REWARD_MAP))
				{
					//fetch the attached map file
					ParseFile file = (ParseFile) m_cReward.get(PARSE_REWARD_MAP);
					file.getDataInBackground(new GetDataCallback() {

						@Override
						public void done(byte[] data, ParseException e) {
							if ( null == m_cMaster || null != e)
								return;
							
							// An empty attached file drops the reward report entirely; no fallback
							// with null data is sent.
							if (null == data || 0 == data.length)
							{
								return;
							}
							
							//send to native
							NativeMain.OnReceiveRewardParam(szRewardIDF, szTypeF, nValueF, nAdF, data);
						}
						
					});					
				}
				else
				{
					//send to native
					NativeMain.OnReceiveRewardParam(szRewardIDF, szTypeF, nValueF, nAdF, null);					
				}
			}
			
		});
	}
	
	/**
	 * Marks the reward from the last TryFetchRewards as retrieved and saves it. The next query
	 * then skips it because it filters out retrieved rows. Clearing the field makes a second claim
	 * without a new fetch only log an error.
	 */
	public static void ClaimReward()
	{
		if (null == m_cReward)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_cReward.put(PARSE_REWARD_RETRIEVED, 1);
		m_cReward.saveInBackground();
		m_cReward = null;
	}
}
