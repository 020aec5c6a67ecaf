/*
 * Holds caller-supplied primary and ad surfaces, hands them to Load through the surface hooks, and
 * releases them on Destroy; set them before calling Load.
 */
package com.amazon.asxr.positano;

import android.view.Surface;

public class PositanoVideoRendererAndroidSurface extends PositanoVideoRenderer 
{
		
	private Surface primarySurface;
	private Surface adEnabledSurface;

	public PositanoVideoRendererAndroidSurface()
	{
		primarySurface = null;
		adEnabledSurface = null;
	}
	
	@Override
	public void Destroy()
	{
		ReleaseSurface();
	}
	
	public boolean IsUpdateFrame()
	{
		return false;
	}

	@Override
	protected Surface PrepareAdEnabledSurface()
	{
		return adEnabledSurface;
	}
	
	@Override
	protected Surface PreparePrimarySurface()
	{
		return primarySurface;
	}
	
	public void ReleaseSurface()
	{
		// Each surface is released and then nulled, so a second call does nothing.
		if (primarySurface != null)
		{
			primarySurface.release();
			primarySurface = null;
		}
		
		if (adEnabledSurface != null)
		{
			adEnabledSurface.release();
			adEnabledSurface = null;
		}
	}
	
	public void SetAdEnabledSurface(Surface iSurface)
	{
		// Replacing a surface does not release the old one.
		adEnabledSurface = iSurface;
	}

	public void SetPrimarySurface(Surface iSurface)
	{
		primarySurface = iSurface;
	}	
	
}
