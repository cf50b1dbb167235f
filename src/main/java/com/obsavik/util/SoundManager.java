/*
 * Loads and plays short sound effects through one shared SoundPool and looping background music
 * through one MediaPlayer, all held in static fields. Initialize must run first: it stores the
 * Activity that every other call needs for assets and system services, and it builds the effect
 * pool. PreLoadSE asks NativeMain how many effects exist and where each asset lives, then fills an
 * index-to-sample table that PlaySE reads. PlayBGM replaces any running track. OnPauseApp and
 * Release tear the players down, and Release also clears the Activity so later calls return early.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundManager
{
	/**
	 * Source of assets and system services; while null, PlaySE, PreLoadSE and PlayBGM do nothing.
	 */
	static private Activity m_cMaster = null;

	static private SoundPool m_cSEPool = null;
	/**
	 * Maps a native effect index to a SoundPool sample ID; an entry stays 0 when opening or
	 * loading that asset failed.
	 */
	static private int s_anRscResourceIDs[];
	/**
	 * Becomes true on the first load-complete callback, whatever its status.
	 */
	static private boolean m_bSELoaded = false;

	static private MediaPlayer m_cBGMPlayer = null;

	public static void Initialize(Activity cMaster)
	{
		m_cMaster = cMaster;
		m_bSELoaded = false;

		cMaster.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		PreLoadSE();

		m_cBGMPlayer = null;
	}

	public static void PlaySE(int nID)
	{
		if (m_cMaster == null)
			return;

		// Guards only the upper bound: with 3 effects, nID 3 logs and returns.
		if (s_anRscResourceIDs == null || s_anRscResourceIDs.length <= nID) {
			HLLog.Log("Error!");
			return;
		}

		if ((s_anRscResourceIDs[nID] != 0) && (m_cSEPool != null) && m_bSELoaded)
		{
			AudioManager am = (AudioManager)m_cMaster.getSystemService(Context.AUDIO_SERVICE);
			// Playback volume is the music stream level as a fraction of its maximum, so level 5
			// of 15 plays at 0.33 on both channels.
			float volume =  am.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float fVolumeRatio = volume / maxVolume;

			m_cSEPool.play(s_anRscResourceIDs[nID], fVolumeRatio, fVolumeRatio, 1, 0, 1.0f);
		}
	}


	public static void PreLoadSE()
	{
		int nSENum;

		if (m_cMaster == null)
			return;

		// Releases any earlier pool so calling this again does not leak the old samples.
		if (m_cSEPool != null)
			m_cSEPool.release();

		// Allows at most 10 effects to sound at the same time.
		m_cSEPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		if (m_cSEPool == null)
			return;

		AssetManager aMan = m_cMaster.getAssets();

		if (m_cSEPool != null && aMan != null) {
			m_cSEPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
					m_bSELoaded = true;
				}
			});

			nSENum = NativeMain.GetNumSE();
			s_anRscResourceIDs = new int[nSENum];

			if (s_anRscResourceIDs != null) {
				for (int nIndex = 0; nIndex < nSENum; nIndex++) {
					int nRscID = 0;
					String path = NativeMain.GetSEPath(nIndex);
					try {
						AssetFileDescriptor afd = aMan.openFd(path);
						try {
							// The asset descriptor is closed in the finally block whether or not
							// load throws; a failure leaves nRscID at 0.
							nRscID = m_cSEPool.load(afd, 1);
						} finally {
							afd.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					s_anRscResourceIDs[nIndex] = nRscID;
				}
			}
		}
	}

	public static void StopBGM()
	{
		if (m_cBGMPlayer != null) {
			m_cBGMPlayer.stop();
			m_cBGMPlayer.release();
			m_cBGMPlayer = null;
		}
	}

	public static void PlayBGM(String path)
	{
		if (m_cMaster == null)
			return;

		// Only one track plays at a time; the old player is stopped and released before the new
		// one is built.
		if (m_cBGMPlayer != null)
			StopBGM();

		m_cBGMPlayer = new MediaPlayer();

		if (m_cBGMPlayer != null) {
			AssetManager aMan = m_cMaster.getAssets();

			if (aMan != null) {
				try {
					AssetFileDescriptor afd = aMan.openFd(path);
					try {
						m_cBGMPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						afd.close();
					}
					// Preparation is asynchronous, so looping and start happen in the callback
					// once the track is ready.
					m_cBGMPlayer.setOnPreparedListener(
							new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mp) {
									mp.setLooping(true);
									mp.start();
								}
							}
							);
					m_cBGMPlayer.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stopping here releases the player, so the track must be started again with PlayBGM after
	 * resume.
	 */
	public static void OnPauseApp()
	{
		if (m_cBGMPlayer != null)
			StopBGM();
	}

	public static void Release()
	{
		m_cMaster = null;
		if (m_cSEPool != null) {
			m_cSEPool.release();
			m_bSELoaded = false;
			m_cSEPool = null;
		}
		StopBGM();
	}
}
