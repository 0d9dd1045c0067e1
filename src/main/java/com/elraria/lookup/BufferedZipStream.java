/*
 * Reads the current zip entry one byte at a time through a 4 KB buffer. isEnd refills the buffer
 * when the position reaches the filled length and returns true once the stream yields -1. next
 * advances and then calls isEnd, so callers test isEnd before calling getCurrentByte.
 */
package com.elraria.lookup;

import java.io.IOException;
import java.util.zip.ZipInputStream;

public class BufferedZipStream
{
	private int mLength=-1;
	private int currentPos=-1;
	private byte[] mBuffer=new byte[1024*4];
	
	
    private ZipInputStream mZips;
    public BufferedZipStream(ZipInputStream zips) 
    {
    	mZips=zips;
    }
    
    public byte getCurrentByte() throws IOException
    {
    	byte result;
    	
    	if(currentPos<mLength)
    	{
    		result=mBuffer[currentPos];
    	}
    	else
    	{
    		mLength=mZips.read(mBuffer);
    		if(mLength==-1)
    		{
    			result=0;
    		}
    		else
    		{
    			currentPos=0;
    			result=mBuffer[currentPos];
    		}
    	}
    	
    	return result;
    }
    
	public boolean isEnd() throws IOException
	{
		
		// mLength starts at -1, so the first isEnd call performs the initial read.
		if((currentPos==mLength) || (mLength==-1))
		{
			mLength=mZips.read(mBuffer);
			currentPos=0;
			if(mLength==-1)
				return true;
		}
		
		return false;
	}
	
	
    public boolean next() throws IOException
    {
    	currentPos++;
    	return isEnd();
    }
}
