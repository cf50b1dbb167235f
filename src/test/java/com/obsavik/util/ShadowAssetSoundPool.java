package com.obsavik.util;

import android.media.SoundPool;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Test stand-in for the device's sound decoder (robolectric.properties): loading an asset's file
 * descriptor gives the sound id "asset<n>" in load order and reports it loaded, where Robolectric
 * gives 0.
 */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool
{
	public static ShadowAssetSoundPool s_cLatest = null;
	int m_nLoaded = 0;

	@Implementation
	protected int _load(FileDescriptor cFd, long lOffset, long lLength, int nPriority)
	{
		s_cLatest = this;
		String szPath = "asset" + m_nLoaded++;
		int nID = load(szPath, nPriority);
		notifyPathLoaded(szPath, true);
		return nID;
	}
}
