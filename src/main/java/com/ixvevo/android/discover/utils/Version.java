package com.ixvevo.android.discover.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A version.
 *
 */
public class Version implements Serializable,
		Comparable<Version>
{
	/**
	 * The stream format is set by writeObject and readObject, so both must change together with
	 * the fields.
	 */
	private static final long serialVersionUID = 1L;
	private int _major;
	private int _minor;
	private int _revision;
	/**
	 * Splits on a literal dot.
	 */
	private static final Pattern _versionParsePattern = Pattern.compile("\\.");

	/**
	 * Create and initialize an instance of <code>Version</code>
	 */
	public Version() {
		this(0, 0, 0);
	}

	/**
	 * Create and initialize an instance of <code>Version</code>
	 *
	 * @param major The major version.
	 * @param minor The minor version.
	 */
	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	/**
	 * Create and initialize an instance of <code>Version</code>
	 *
	 * @param major The major version.
	 * @param minor The minor version.
	 * @param revision The revision.
	 */
	public Version(int major, int minor, int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	/**
	 * Get the major version.
	 *
	 * @return The major version
	 */
	public int getMajor() {
		return _major;
	}

	/**
	 * Get the minor version.
	 *
	 * @return The minor version.
	 */
	public int getMinor() {
		return _minor;
	}

	/**
	 * Get the revision.
	 *
	 * @return The revision.
	 */
	public int getRevision() {
		return _revision;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Equal exactly when all three fields match, which is consistent with compareTo returning
		// 0.
		boolean equals = true;
		if (obj instanceof Version) {
			Version other = (Version)obj;
			if (other != this) {
				// at least one different field
				if (_major != other._major ||
						_minor != other._minor ||
						_revision != other._revision)
					equals = false;
			}
		} else {
			// versions are of different class
			equals = false;
		}

		return equals;

	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// For example, 1.2.3 gives (1*37+2)*37+3 = 1446.
		return (_major*37+_minor)*37+_revision;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}

	/**
	 * Construct a compact version string from the version elements.
	 *
	 * @return A compact version string.
	 */
	public String toCompactString() {
		// Trailing zero parts are dropped: 2.0.0 gives "2", 2.1.0 gives "2.1", and 2.0.3 stays
		// "2.0.3".
		String s = String.valueOf(_major);
		if (_minor != 0 || _revision != 0) {
			s += "." + _minor;
			if (_revision != 0) {
				s += "." + _revision;
			}
		}
		return s;

	}

	/**
	 * Parse a version string to get the version elements.
	 *
	 * @param version A version string
	 * @return A version
	 */
	public static Version fromString(String version) {
		Version v = new Version();
		// Parts after the third are ignored. For example, "1.2.beta" gives 1.2.0, "1" gives 1.0.0,
		// and "" gives 0.0.0.
		String versionElements[] = _versionParsePattern.split(version);
		try {
			if (versionElements.length > 0) {
				v._major = Integer.parseInt(versionElements[0]);
				if (versionElements.length > 1) {
					v._minor = Integer.parseInt(versionElements[1]);
					if (versionElements.length > 2) {
						v._revision = Integer.parseInt(versionElements[2]);
					}
				}
			}
		}
		catch (NumberFormatException e) {
			// Bad version, keep the elements parsed so far
		}
		return v;
	}

	@Override
	public int compareTo(Version arg2) {
		// The order is major, then minor, then revision. Only the sign of the result carries
		// meaning.
		if (_major != arg2._major)
			return _major - arg2._major;
		if (_minor != arg2._minor)
			return _minor - arg2._minor;
		if (_revision != arg2._revision)
			return _revision - arg2._revision;
		return 0;
	}

	/**
	 * The layout is a long format id of 1 followed by three ints. readObject skips the id without
	 * checking it.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		// Serialization format id
		s.writeLong(1L);
		s.writeInt(_major);
		s.writeInt(_minor);
		s.writeInt(_revision);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// Serialization format id
		s.readLong();
		_major = s.readInt();
		_minor = s.readInt();
		_revision = s.readInt();
	}
}
