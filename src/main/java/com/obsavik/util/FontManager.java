/*
 * Draws a string in a chosen font slot into a shared 128x128 bitmap and returns its pixels for use
 * as a texture. Initialize must run first, to load the asset typeface and set up the shared paint.
 * GetTextureInfo then picks typeface and size by font ID from two parallel tables. All buffers are
 * static and reused, so each result is overwritten by the next call, and calls from different
 * threads must not overlap.
 */
package com.obsavik.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class FontManager
{
	private static Paint  	m_cPaint 		= new Paint();
	private static Bitmap 	m_cBitmap 		= Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
	private static Canvas   m_Canvas 		= new Canvas(m_cBitmap);	
	/**
	 * The first two slots hold width and height, and up to 128x128 ARGB pixels follow.
	 */
	private static int[]	m_cColorArray   = new int[128 * 128 + 2];
	private static Typeface m_cMarkerFelt_Wide = null;
	private static Typeface m_cPrice		   = null;
	
	/**
	 * Tracks which typeface is currently set on the paint, so it is swapped only when a font ID
	 * needs the other one. It starts true to match the typeface set in Initialize.
	 */
	private static boolean m_bCurrentUseMarkerFelt = true;
	
	/**
	 * Indexed by font ID, where false selects sans serif instead of the asset font. It must have
	 * as many entries as m_fFontSizes, since both are indexed with the same ID.
	 */
	private static final boolean[] m_bUseMarkerFelt = {
		true,	//FONT_100=0;
		true,   //FONT_REWARD
		true,	//FONT_COUNT_DOWN_MENU_TOP
		true,	//FONT_MENU_TITLE_OTHERS
		true,	//FONT_MENU_ITEM_CONTENT
		true,	//FONT_MENU_ITEM_PRICE=5;
		true,	//FONT_MENU_CENTER_ITEM_TOP
		true,	//FONT_MENU_BOTTOM_BAR_ITEM_NUM
		true,	//FONT_MENU_BOTTOM_BAR_ITEM_CLASS
		true,	//FONT_MENU_ITEM_TITLE
		true,	//FONT_RESULT_TITLE=10;
		true,   //FONT_RESULT_CONTENT
		true,	//FONT_RESULT_PRICE
		true,	//FONT_RESULT_NUMBER
		true,	//FONT_PURCHASE_CODE
		true,	//FONT_RANK_INFO_TEXT=15;
		true,	//FONT_RANK_INFO_CONTENT
		true,	//FONT_RANK_INFO_PLACE
		true,	//FONT_TAB_BUTTON_TEXT
		true,	//FONT_STATE_TITLE
		false,	//FONT_TIME
		true,	//FONT_ACHIEVEMENT_TITLE
	};
	
	private final static float[] m_fFontSizes = {
		//FONT_100=0,
		40.0f,
		//FONT_REWARD
		42.0f,
		//FONT_COUNT_DOWN_MENU_TOP
		64.0f,
		//FONT_MENU_TITLE_OTHERS
		50.0f,
		//FONT_MENU_ITEM_CONTENT
		40.0f,
		//FONT_MENU_ITEM_PRICE
		38.0f,
		//FONT_MENU_CENTER_ITEM_TOP
		36.0f,
		//FONT_MENU_BOTTOM_BAR_ITEM_NUM
		34.0f,
		//FONT_MENU_BOTTOM_BAR_ITEM_CLASS
		32.0f,
		//FONT_MENU_ITEM_TITLE,
		30.0f,
		//FONT_RESULT_TITLE,
		28.0f,
		//FONT_RESULT_CONTENT,
		26.0f,
		//FONT_RESULT_PRICE
		24.0f,
		//FONT_RESULT_NUMBER
		22.0f,
		//FONT_PURCHASE_CODE
		20.0f,
		//FONT_RANK_INFO_TEXT
		18.0f,
		//FONT_RANK_INFO_CONTENT
		16.0f,
		//FONT_RANK_INFO_PLACE
		14.0f,
		//FONT_TAB_BUTTON_TEXT
		12.0f,
		//FONT_STATE_TITLE
		32.0f,
		//FONT_TIME
		24.0f,
		//FONT_ACHIEVEMENT_TITLE
		30.0f,
	};
	
	public static boolean Initialize(Activity cContext)
	{
		m_cPaint.setAntiAlias(true);
		m_cPaint.setTextAlign(Paint.Align.LEFT);
		m_cPaint.setARGB(255, 255, 255, 255);
	
		m_cMarkerFelt_Wide = Typeface.createFromAsset(cContext.getAssets(), "fonts/hobostd.ttf" );
		m_cPaint.setTypeface( m_cMarkerFelt_Wide );

		m_cPrice = Typeface.SANS_SERIF;
		
		return true;
	}
	
	public static int[] GetTextureInfo(String szChar, int nFontID)
	{
		if( m_bCurrentUseMarkerFelt != m_bUseMarkerFelt[nFontID] )
		{
			m_bCurrentUseMarkerFelt = m_bUseMarkerFelt[nFontID];
			m_cPaint.setTypeface( m_bCurrentUseMarkerFelt ? m_cMarkerFelt_Wide : m_cPrice );
		}
		
		m_cPaint.setTextSize(m_fFontSizes[nFontID]);

		// Clears the shared bitmap so glyphs from the previous call do not bleed into this one.
		m_cBitmap.eraseColor(0);
		
		// Adding .9 before truncating rounds most fractional sizes up. For example, 40.3 becomes
		// 41 but 40.05 stays 40.
		int nTexW	= (int)(m_cPaint.measureText(szChar) + .9f);
		int nTexH	= (int)(m_cPaint.getFontSpacing() + .9f);
		
		int[] anResult = null;
		
		// Text wider or taller than the 128-pixel bitmap yields null instead of pixels.
		if( 128 >= nTexW && 128 >= nTexH )
		{
			// first two entries hold the size, pixels follow
			m_cColorArray[0] 			= nTexW;
			m_cColorArray[1] 			= nTexH;
			
			int nX = 0;
			// The baseline is placed at the magnitude of the ascent plus two pixels, so the tops
			// of the glyphs land inside the bitmap.
			int nY = 2 - (int)m_cPaint.ascent();
			m_Canvas.drawText(szChar, nX, nY, m_cPaint);
			// Rows are copied with stride nTexW starting at index 2, so pixels are packed tightly.
			// Entries past 2 + width*height keep data from earlier calls.
			m_cBitmap.getPixels(m_cColorArray, 2, nTexW, 0, 0,nTexW, nTexH );
			anResult = m_cColorArray;
		}
		else
		{
			HLLog.Log("Error: size too big for :" + szChar + " " + nTexW + "x" + nTexH);
		}
		
		return anResult;
	}
}
