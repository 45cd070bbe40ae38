package com.ixvevo.android.discover.foliomodel.parser;

import com.ixvevo.android.discover.utils.Version;

/**
 * Holds static values only. It is final and package-private.
 */
final class FolioXmlParserConstants {
	
	/**
	 * The target viewer version assumed for folios that do not include a
	 * targetViewerVersion element in folio.xml
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20,0);
}
