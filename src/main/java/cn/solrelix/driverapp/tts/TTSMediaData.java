/*
 * Exposes an in-memory byte array through Android's MediaDataSource so a MediaPlayer can read
 * audio without a file. init must be called before getSize or readAt, because both rely on the
 * array and its cached length.
 */
package cn.solrelix.driverapp.tts;

import android.media.MediaDataSource;

import java.io.IOException;

public class TTSMediaData extends MediaDataSource
{
    private byte[] mData;
    private long mSize;

    public void init(byte[] data){
        mData = data;
        mSize = mData.length;
    }

    @Override
    public long getSize() throws IOException
    {
        return mSize;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException
    {
        if(position>=mSize)
        {
            return -1;
        }

        int readCount = 0;
        // Copies at most size bytes and skips indexes past the end, so position 8 and size 4 on a
        // 10-byte array copy 2 bytes and return 2.
        for(long i=position;i<position+size;i++)
        {
            if(i<mSize)
            {
                buffer[offset+readCount] = mData[(int)i];
                readCount++;
            }
        }
        return readCount;
    }

    @Override
    public void close() throws IOException
    {
    }
}
