/*
 * Downloads a URL to a local file with optional resume. A four-byte progress file records how many
 * bytes were written, and a later call sends a Range request from that offset and continues the
 * existing file. The listener gets progress updates at the start, about every 800 ms and at the
 * end, and is polled after each chunk for cancellation. download returns the saved File on
 * completion and null on an HTTP error, an I/O error or an interruption. Interruptions and I/O
 * errors after some bytes were written save the offset reached.
 */
package com.elraria.lookup.updater;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloadAgent {

	private Context mContext;
	
	public HttpDownloadAgent(Context context) {
		mContext = context;
	}
	
	public File download(String httpPath, String savedPath, String progFile, DownloadProgressListener listener) {
		// Starts as the resume offset and grows by each chunk written, so it tracks the total
		// bytes in the file.
		int progressOffset = 0;
		HttpURLConnection httpConn= null;
		InputStream is = null;
		BufferedInputStream bis = null;
		RandomAccessFile out = null;
		File file = null;
		
		try {
			
			URL url = new URL(httpPath);
			httpConn= (HttpURLConnection)url.openConnection();
			if (!CommonHelper.isStringEmpty(progFile)) {
				progressOffset = readFromCfg(progFile);
				// A zero offset, or a missing or short progress file, means a full download
				// without a Range header.
				if (progressOffset > 0) {
					httpConn.setRequestProperty("RANGE", "bytes=" + progressOffset + "-");
				}
			}
			
			httpConn.setConnectTimeout(30000);
			httpConn.setReadTimeout(30000);
			
			httpConn.setDoInput(true);
			httpConn.setDoOutput(false);
			
			httpConn.connect();
			int responseCode = httpConn.getResponseCode();
			// Accepts both a full (200) and a partial (206) response.
			if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {
                boolean breakLoop = false;
                // Remaining length plus bytes already present. For example, resuming at 1000 with
                // 4000 bytes left reports a total of 5000.
                int totalFileLen = httpConn.getContentLength() + progressOffset;
                if (listener != null) {
                	listener.downloading(progressOffset, totalFileLen);
                }

				is = httpConn.getInputStream();
				
				bis = new BufferedInputStream(is);
				
				file = new File(savedPath);
				out = new RandomAccessFile(file, "rw");
                // skipBytes moves the pointer forward by the offset, not past the current end of
                // file. setLength then truncates there, dropping bytes past that point that were
                // left by an earlier attempt.
                out.skipBytes(progressOffset);
                out.setLength(out.getFilePointer());

                byte[] buffer = new byte[4096];

                int len;
                
                long start = System.currentTimeMillis();
                long current = 0;
                
                while ( (len=bis.read(buffer)) != -1) {
                	out.write(buffer, 0, len);
                	progressOffset += len;
                	
                	// Throttles progress callbacks to one per 800 ms or more.
                	if (((current = System.currentTimeMillis()) - start > 800) && listener != null) {
                		listener.downloading(progressOffset, totalFileLen);
                		start = current;
                	}
                	
                	if (listener != null) {
	                	if (listener.downloadInterupt()) {
	                		//持久化下载进度信息
	               			if (!CommonHelper.isStringEmpty(progFile)) {
	               				writeToCfg(progFile, progressOffset);
	               			}
	               			
	               			breakLoop = true;
	               			break;
                    	}
                	}
                }
                
                bis.close();
                is.close();
                out.close();
                
                // An interrupted download returns null after closing the streams, with no final
                // progress or error callback.
                if (breakLoop) {
                	return null;
                }

                if (listener != null) {
                	listener.downloading(progressOffset, totalFileLen);
                }

                return file;
			} else {
				if (listener != null) {
					listener.downloadError();
				}
				return null;
			}
		} catch (IOException e) {
			//持久化下载进度信息
			if (!CommonHelper.isStringEmpty(progFile) && progressOffset > 0) {
                writeToCfg(progFile, progressOffset);
			}
			if (listener != null) {
				listener.downloadError();
			}
			return null;
		}
	}
	
	/**
	 * Stores the value big-endian in four bytes; write keeps only the low 8 bits of its argument.
	 * For example, 70000 (0x00011170) is stored as 00 01 11 70. Write failures are ignored.
	 */
	private void writeToCfg(String file, int value) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(value >> 24);
			out.write(value >> 16 & 0xff);
			out.write(value >> 8 & 0xff);
			out.write(value & 0xff);
			
			out.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Reverses writeToCfg. For example, bytes 00 01 11 70 give 70000. A missing, unreadable or
	 * shorter-than-four-byte file gives 0, which means starting from the beginning.
	 */
	private int readFromCfg(String file) {
		int value = 0;
		
		try {
			FileInputStream in = new FileInputStream(file);
			int byte1 = in.read();
			int byte2 = in.read();
			int byte3 = in.read();
			int byte4 = in.read();
			if (byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1) {
				value = 0;
			} else {
				value = (byte1 << 24) | (byte2 << 16) | (byte3 << 8) | byte4;
			}
			
			in.close();
		} catch(IOException e) {
			value = 0;
		}
		
		return value;
	}
	
	/**
	 * Callbacks used by download: progress in bytes, a failed request or stream, and a poll where
	 * returning true stops the transfer and saves the offset.
	 */
	public interface DownloadProgressListener {
		//当前值，最大值
		public void downloading(int dCurrentValue, int dMaxValue);
		
		public void downloadError();
		
		public boolean downloadInterupt();
	}
}
