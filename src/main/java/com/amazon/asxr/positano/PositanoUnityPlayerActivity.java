/*
 * A Unity player activity that sets FLAG_SECURE on its window and marks its SurfaceViews secure,
 * keeping rendered content out of screenshots and non-secure displays.
 */
package com.amazon.asxr.positano;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class PositanoUnityPlayerActivity extends UnityPlayerActivity 
{
	
	
	private void setSecureView(boolean secure) 
	{
		// Does nothing if mUnityPlayer or its view is null.
		if (mUnityPlayer != null) 
		{
			ViewGroup view = (ViewGroup) mUnityPlayer.getView();
			
			if (view != null) 
			{
				// Only direct children of the player view are checked; SurfaceViews nested deeper
				// are not reached.
				for (int i = 0; i < view.getChildCount(); i++) 
				{
					View childView = view.getChildAt(i);
					
					if (childView instanceof SurfaceView) 
					{
						((SurfaceView) childView).setSecure(secure);
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle iSavedInstanceState) 
	{
		super.onCreate(iSavedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setSecureView(true);
	}
}
