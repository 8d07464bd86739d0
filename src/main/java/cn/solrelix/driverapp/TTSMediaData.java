/*
 * Serves an in-memory byte array to the media framework as a data source; init must run before any
 * size query or read.
 */
package cn.solrelix.driverapp;

import android.media.MediaDataSource;

import java.io.IOException;

/**
 * Android 6.0 audio play helper
 */
public class TTSMediaData extends MediaDataSource {
	
	private byte[] mData;
	private long mSize;

	public void init(byte[] ttsData)
	{
		mData = ttsData;
		mSize = mData.length;
	}
	
	@Override
	public void close() throws IOException {
		
	}

	@Override
	public long getSize() throws IOException {
		return mSize;
	}

	@Override
	public int readAt(long position, byte[] buffer, int offset, int size)
			throws IOException {
		int readCount = -1;
		
		if(position >= mSize){
			return readCount;
		}else{
			readCount = 0;
		}
		
		// Copies up to size bytes, stopping at the end of the data: with 10 bytes, position 8 and
		// size 4, two bytes are copied and 2 is returned.
		for(long i = position; i <position + size; ++i)
		{
			if(i >= mSize){
				break;
			}
			buffer[offset + readCount] = mData[(int) i];
			readCount++;
		}
		return readCount;
	}
}
