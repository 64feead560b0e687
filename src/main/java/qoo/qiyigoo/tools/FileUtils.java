/*
 * Builds files under the external storage root, which is fixed when the object is created, and
 * copies a stream into one of them.
 */
package qoo.qiyigoo.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on the SD card; every path is relative to getSDPATH().
 */
public class FileUtils {
	private String SDPATH;

	public FileUtils() {
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	/**
	 * The external storage path, ending in "/".
	 */
	public String getSDPATH() {
		return SDPATH;
	}

	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// mkdirs also makes missing parents; its result is ignored, so a directory that cannot be
		// made shows up later as a write failure.
		dir.mkdirs();
		return dir;
	}

	public boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	/**
	 * Writes the stream to SDPATH + path + fileName; path ends in "/". Returns null on failure.
	 */
	public File writeToSDFromInput(String path, String fileName, InputStream input) {
		createSDDir(path);
		File file = new File(SDPATH + path + fileName);
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			// Copies in 4 KB chunks until read returns -1 at the end of the stream.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the method returns null, though a partly written file may remain on disk.
			file = null;
		} finally {
			try {
				if (output != null)
					output.close();
				// The input is closed here as well, so the caller hands over ownership of the
				// stream.
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
