/*
 * Callback pair raised when buffering starts and when it ends.
 */
package com.amazon.asxr.positano;

public interface BufferEventListener
{
	public void onBufferStart();

    public void onBufferEnd();
}
