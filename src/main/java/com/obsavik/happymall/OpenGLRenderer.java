/*
 * Renders the game on the GL thread at about 30 frames per second by calling
 * NativeMain.RenderGame, checking MainActivity's static paused and low-battery flags each frame.
 * While paused nothing is drawn, and while the battery is low a warning toast replaces the game
 * every few seconds. A screenshot request only sets a flag, and the capture runs on the GL thread
 * right after the next rendered frame.
 */
package com.obsavik.happymall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;
import com.obsavik.util.PhotoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer
{
	private long m_lPrev = 0;
	private int m_nWidth;
	private int m_nHeight;
	
	private boolean m_bTakeScreenShot = false;
	/**
	 * Time the last low-battery warning was shown; starting at 0 lets the first warning appear at
	 * once.
	 */
	private long m_lPrevLowBat=0;
	@Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
    	gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        
        m_lPrev = System.currentTimeMillis();
        MainActivity.CheckDimensions();
        NativeMain.InitRenderMain();
        m_bTakeScreenShot = false;
    }
	
	@Override
    public void onDrawFrame(GL10 gl)
    {
    	long lNow = System.currentTimeMillis();
    	long lDiff = lNow - m_lPrev;
		m_lPrev = lNow;
		// Frames less than 33 ms apart are padded by sleeping, so a frame 20 ms after the previous
		// one sleeps 13 ms. m_lPrev is taken before the sleep, so the sleep counts toward the next
		// frame's gap.
		if( lDiff < 33L){
			try {
				Thread.sleep( 33L - lDiff);
			} catch (InterruptedException e) {
				HLLog.Log("Sleep interrupted:"+e.getMessage());
				e.printStackTrace();
			}
		}
		if(MainActivity.IsAppPaused() == true)	return;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		if(MainActivity.IsLowBattery()){
			long lDiffLowBatt = lNow - m_lPrevLowBat;
			// Warns at most once every 3 seconds, passing the warning text as both title and
			// message of the toast.
			if(3000L<lDiffLowBatt){
				String warning = NativeMain.GetLowBatteryWarning();
				MainActivity.DisplayDialog(warning, warning);
				m_lPrevLowBat = lNow;
			}
		}else{
			NativeMain.RenderGame();
			if(m_bTakeScreenShot==true){
				m_bTakeScreenShot = false;
				doTakeScreenshot(gl); 
			}
		}
    }
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		m_nWidth = width; m_nHeight = height;
		
		//set up viewport
		gl.glViewport(0, 0, width, height);
		
		//set up projection matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		MainActivity.CheckDimensions();
	}

	private void doTakeScreenshot(GL10 glContext) // Read the frame buffer, keep it as the screenshot and save it to Pictures
	{
		int size = m_nWidth * m_nHeight;
		ByteBuffer buf = ByteBuffer.allocateDirect(size * 4);
		buf.order(ByteOrder.nativeOrder());
		glContext.glReadPixels(0, 0, m_nWidth, m_nHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		int data[] = new int[size];
		buf.asIntBuffer().get(data);
		Bitmap bitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
		// glReadPixels returns rows bottom-up, so setPixels starts at the last row and uses a
		// negative stride to flip the image: with width 4 and height 3, the first row written
		// comes from offset 8.
		bitmap.setPixels(data, size-m_nWidth, -m_nWidth, 0, 0, m_nWidth, m_nHeight);
		
		short sdata[] = new short[size];
		ShortBuffer sb = ShortBuffer.wrap(sdata);
		bitmap.copyPixelsToBuffer(sb);

		// swap the red and blue channels
		for (int i = 0; i < size; ++i) {
		    short v = sdata[i];
		    // Each 5-6-5 pixel keeps its green bits and trades its low and high 5-bit fields, so
		    // 0x001F becomes 0xF800.
		    sdata[i] = (short) (((v&0x1f) << 11) | (v&0x7e0) | ((v&0xf800) >> 11));
		}
		sb.rewind();
		bitmap.copyPixelsFromBuffer(sb);
		
		PhotoManager.SetScreenshot(bitmap);
		
		try {
			// Each capture overwrites the same PNG in the public Pictures directory. A failure to
			// write or broadcast is only logged, and the screenshot already handed to PhotoManager
			// is kept.
			String szPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/HappyMallStory.png";
			FileOutputStream fos = new FileOutputStream(szPath);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			 Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			 Uri contentUri = Uri.fromFile( new File(szPath));
			 mediaScanIntent.setData(contentUri);
			 MainActivity.GetStaticActivity().sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			HLLog.Log("Error:"+e);
		}
	}
	 
	public void takeScreenShot(){
		m_bTakeScreenShot = true;
	}
}
