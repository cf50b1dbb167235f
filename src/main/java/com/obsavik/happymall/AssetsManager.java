/*
 * Loads whole asset files, or byte ranges of them, into arrays through the asset manager of the
 * activity stored by InitAssets. InitAssets must run before either loader; until then both loaders
 * log and return null. Each loader opens, sizes and closes its own stream, and signals any failure
 * only by returning null.
 */
package com.obsavik.happymall;

import android.app.Activity;

import com.obsavik.util.HLLog;

import java.io.IOException;
import java.io.InputStream;

public class AssetsManager 
{
	private static Activity g_cMainActivity = null;
	public static void InitAssets(Activity cActivity){
		g_cMainActivity = cActivity;
	}
	
	/**
	 * Allocates a buffer of the size reported by available() and fills it with one read; returns
	 * null when that size is zero or less, or when opening or reading throws.
	 */
	public static byte[] LoadFile( String szFilename)
	{
		byte bytes[] = null;
		if(g_cMainActivity == null){
			HLLog.Log("main activity is not initialised");
		}else{
			InputStream ips=null;
			try { 
				ips=g_cMainActivity.getAssets().open(szFilename);
				
				int size = ips.available();  
				if(0>=size){
					bytes = null;
				}else{
					bytes = new byte[size];
	            	ips.read(bytes);
				}
			}catch (IOException e) { 
	        	HLLog.Log("IOException:"+e.getMessage());
	        	bytes = null;
	        }finally{
	        	if(ips!=null){
	        		try { ips.close(); } catch (IOException e) { }
	        	}
	        }
		}
		return bytes;	
	}
	
	public static byte[] LoadFileSegment( String szFilename, int nOffset, int nSizeToRead)
	{
		byte bytes[] = null;
		if(g_cMainActivity == null){
			HLLog.Log("main activity is not initialised");
		}else{
			InputStream ips=null;
			try { 
				ips=g_cMainActivity.getAssets().open(szFilename);
				int size = ips.available();  
				
				// The requested range must fit inside the reported size: with 100 bytes available,
				// offset 90 and length 20 give 110, so null is returned.
				if(size<nOffset + nSizeToRead){
					bytes = null;
				}else{
					ips.skip(nOffset);
					bytes = new byte[nSizeToRead];
					if(bytes!=null){
						ips.read(bytes);
					}
				}
			}catch (IOException e) { 
	        	HLLog.Log("IOException:"+e.getMessage());
	        	bytes = null;
	        }finally{
	        	if(ips!=null){
	        		try { ips.close(); } catch (IOException e) { }
	        	}
	        }
		}
		return bytes;	
	}
}
