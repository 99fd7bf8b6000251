/*
 * Downloads one URL on its own thread into a file under "calbedor/beautyimage" on external
 * storage. run skips an empty URL and otherwise calls downloadUrlToStream. That method makes the
 * directory and the file, opens an HttpURLConnection and copies the response into the file. It
 * reports true once the copy loop ends and false after an IOException.
 */
package com.calbedor.game.util;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;

public class CollectImageThread extends Thread {
	private String mUrl;
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	
	public CollectImageThread(String mUrl) {
		this.mUrl = mUrl;
	}
	
	@Override
	public void run() {
		if(!StringUtils.isEmpty(mUrl)){
			downloadUrlToStream(mUrl);
		}
		
		super.run();
	}
	
	/**
	 * 下载图片
	 * @param urlString
	 * @return
	 */
	public boolean downloadUrlToStream(String urlString) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        FileLock fileLock=null;
    	Uri uri=Uri.parse(urlString);
    	// Files always go under "calbedor/beautyimage" on external storage and are named by the
    	// URL's last path segment, so a URL with the same name overwrites the earlier file.
    	String targetFileStr = Environment.getExternalStorageDirectory().getAbsolutePath()+"/calbedor/beautyimage";
        try {
        	File file=new File(targetFileStr);
        	if(file!=null){
        		 if(!file.exists()){
        			 file.mkdirs();
        		 }
        	}
        	// The file is created before the connection opens, so a download that fails before any
        	// write leaves a newly created file empty.
        	file=new File(targetFileStr,uri.getLastPathSegment());
        	if(file!=null){
        		if(!file.exists()){
        			file.createNewFile();
        		}
        	}
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            out = new BufferedOutputStream(fileOutputStream, IO_BUFFER_SIZE);
            fileLock=fileOutputStream.getChannel().tryLock();
            int readsize = 0;
            // Reads and writes one byte per call. The 8 KB buffers on both streams keep this from
            // reaching the network or disk for each byte.
            while ((readsize = in.read()) != -1) {
        		out.write(readsize);
        	}
            // The true result is returned before finally closes out, and that close flushes the
            // last buffered bytes to the file. A failure there is only printed.
            return true;
        } catch (final IOException e) {
        	e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
            	if(fileLock!=null){
            		fileLock.release();
            	}
            	if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return false;
    }

}
