package com.ixvevo.android.discover.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds no state; each method wraps a java.io, Android or Guava call.
 */
@Singleton
public class FileUtils {

	// Normalization forms tried, in this order, when a file path doesn't exist as given.
	private final static Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = {
		Normalizer.Form.NFD, Normalizer.Form.NFC
	};
	
	// Unit labels indexed by the power of 1024 of a file size.
	private final static String[] FILE_SIZE_UNITS = new String[]
			{ MainApplication.getResourceString(2131296265),
			  MainApplication.getResourceString(2131296266),
			  MainApplication.getResourceString(2131296267),
			  MainApplication.getResourceString(2131296268),
			  MainApplication.getResourceString(2131296269) };


	@Inject public FileUtils() {}

	/**
	 * Delete a directory recursively.
	 * 
	 * @param filter Filter for files of interest. If null, deletes all files in the tree,
	 *               otherwise deletes only those files where it returns true from
	 *               FileFilter.accept().
	 * 
	 * @return {@code True} if and only if the file or directory is
	 *          successfully deleted; {@code false} otherwise
	 */
	public boolean recursiveDelete(File file, FileFilter filter) {
		// Null is rejected up front rather than failing later inside the recursion.
		if (file == null) {
			throw new NullPointerException();
		}

		boolean subResult = true;
		// Children go first because File.delete() fails on a non-empty directory. listFiles()
		// returns null on an I/O error, and such a directory is treated as having no children.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// &= always evaluates its right side, so every sibling is still visited after
					// one fails.
					subResult &= recursiveDelete(child, filter);
				}
			}
		}
		// If any below-file not deleted, return false.
		if (!subResult) {
			// The parent is left in place when anything below it could not be deleted.
			return false;
		}

		// Else, delete if filter null or passes filter.
		if (filter == null || filter.accept(file)) {
			return file.delete();
		}
		return true;
	}
	
	/**
	 * @see {@link File#createTempFile(String, String, File)}.
	 */
	public File createTempFile(String prefix,
							   String suffix,
							   File directory) throws IOException {
		return File.createTempFile(prefix, suffix, directory);
	}

	/**
	 * @see {@link File#File(String)}.
	 */
	public File createFile(String filepath) {
		return new File(filepath);
	}

	/**
	 * @see {@link File#File(File, String)}.
	 */
	public File createFile(File parent, String filepath) {
		return new File(parent, filepath);
	}
	
	/**
	 * Helper function to combine a File representing the path of a directory, and a String
	 * representing relative path within that directory.
	 * 
	 * @param dir A File for the directory.
	 * @param relativePath A relative path.
	 * 
	 * @return A File representing the combination of these.
	 */
	public File appendPathToFile(File dir,
								 String relativePath) {
		// Fails with NullPointerException when dir is null.
		return createFile(dir.getAbsolutePath() + File.separatorChar + relativePath);
	}

	/**
	 * @see {@link StatFs#StatFs(String) }.
	 */
	public StatFs createStatFs(String path) {
		return new StatFs(path);
	}
	
	/**
	 * Determines whether a file or directory exists at the given path.
	 * 
	 * @return true if a file or directory exists at {@code path}
	 */
	public boolean pathExists(String filepath) {
		return new File(filepath).exists();
	}
	
	/**
	 * Tries to deal with a borked unicode file path, by transforming it into one that doesn't break.
	 */
	public String normalizeUnicodeInFilePath(String filePath) {
		// If this is already kosher, short-circuit.
		if (pathExists(filePath)) {
			return filePath;
		}

		// Otherwise, see if an alternative unicode normalization works.
		for (Normalizer.Form norm : UNICODE_NORMALIZATION_FORMS) {
			// Forms the path already satisfies are skipped, since normalizing would return the
			// same string. Example: "é" as one code point (NFC) versus "e" plus a combining accent
			// (NFD).
			if (!Normalizer.isNormalized(filePath, norm)) {
				String alt = Normalizer.normalize(filePath, norm);
				if (pathExists(alt)) {
					return alt;
				}
			}
		}
		
		// If nothing worked, go back to the original path.
		return filePath;
	}

	/**
	 * Transform a raw byte file size into a user-readable file size. Works up to
	 * ginormous sizes of (TB).
	 * 
	 * For sizes < 1KB, leaves the units as B, instead of some other easily-confused option like
	 * leaving units blank or labeling bytes as disk sectors. For sizes > 1KB, trims any decimals
	 * after the tenths place.
	 * 
	 * @param bytes A raw size of a file in units of bytes.
	 * 
	 * @return A Pair of a number with 1 point of precision, and a string of the units for the
	 *         measured file size (i.e. bytes mean B, kilobytes mean KB, etc).
	 */
	public Pair<String, String> getReadableFileSize(long bytes) {
		if (bytes <= 0) {
			// Zero and negative sizes give "0" with an empty unit, not a byte label.
			return new Pair<String,String>("0", "");
		}
		// floor(log base 1024 of bytes). Example: 1536 gives 1.058, so power 1, giving "1.5" with
		// the second label. Only five labels exist, so sizes must stay below 1024^5 bytes.
		int power = (int)(Math.log10(bytes) / Math.log10(1024));
		
		// Decimal format of #,##0.# corresponds to arbitrarily long integers, with commas every
		// 3 whole number digits, and 1 decimal point precision.
		DecimalFormat df = new DecimalFormat("#,##0.#");
		
		// DecimalFormat uses the default locale's separators and rounds half-even, e.g. 1.25 gives
		// "1.2".
		return new Pair<String,String>(df.format(bytes / Math.pow(1024, power)),
									   FILE_SIZE_UNITS[power]);
	}
	
	/**
	 * Builds a path out of a parent directory and a series of path segments.
	 * 
	 * @param parentDir May be null, if filepaths array has an absolute filepath.
	 * @param filepaths Array of filepaths. Can be in variety of formats, i.e. "blah","/blah","blah/","/blah/".
	 * 
	 * @return The path built out of parentDir + filepaths.
	 */
	public File buildPath(File parentDir, String... filepaths) {
		// With no segments, the given parentDir (possibly null) is returned unchanged.
		for (int i = 0; i < filepaths.length; i++) {
			if (parentDir == null) {
				parentDir = new File(filepaths[i]);
			} else {
				parentDir = new File(parentDir, filepaths[i]);
			}
		}

		return parentDir;
	}
	
	/**
	 * Create a directory, such that it points to an existing
	 * directory by the path.
	 * 
	 * @param dir The File that represents a directory.
	 * 
	 * @return A File that is equivalent to {@code dir} if it exists, or a newly created file 
	 * 		   at that location if it doesn't already exist (and it's successfully created).
	 * 		   {@code null} if {@code dir} doesn't exist and it's failure to be created.
	 */
	public File ensureDirExists(File dir) {
		if (dir.exists()) {
			return dir;
		}
		// mkdirs() returns false when the directory already exists, so exists() also covers one
		// created by another thread between the two checks. A regular file at that path is
		// returned as well.
		if (dir.mkdirs() || dir.exists()) {
			return dir;
		}
		DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
		// Callers must handle null.
		return null;
	}
	
	/**
	 * Returns whether or not a file is writable. Can account for media state as well.
	 * 
	 * @param file File in question.
	 * @return True if writable, false if not.
	 */
	public boolean canWriteCompat(File file) {
		if (file != null) {
			// MEDIA_UNKNOWN covers paths outside recognized storage; for those, the file's own
			// canWrite() decides.
			String auxstate = EnvironmentCompat.getStorageState(file);
			if (Environment.MEDIA_MOUNTED.equals(auxstate) ||
					(Environment.MEDIA_UNKNOWN.equals(auxstate) &&  file.canWrite())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wrapper for {@link Files#readFirstLine(File, Charset)}. Reads the first line from a
	 * text file.
	 *
	 * @param from The non-null file to read the first line from.
	 * @param charset The charset encoding of this file.
	 *
	 * @return The first line of a text file, or null if the file is empty.
	 */
	public String readFirstLine(File from, Charset charset) throws IOException {
		// Returns null for an empty file.
		return Files.readFirstLine(from, charset);
	}

	/**
	 * Writes a byte array to a file, discarding the old contents of the file.
	 * Creates the file if it does not exist.
	 *
	 * @param from The byte array to write.
	 * @param to The file to write it to.
     */
	public void write(byte[] from, File to) throws IOException {
		Files.write(from, to);
	}

	/**
	 * See {@link Files#touch(File)}. Attempts to create the given file.
	 *
	 * @param file The non-null file to create at the time of this call.
	 */
	public void touch(File file) throws IOException {
		// Creates an empty file, or updates the modification time if the file already exists.
		Files.touch(file);
	}
}
