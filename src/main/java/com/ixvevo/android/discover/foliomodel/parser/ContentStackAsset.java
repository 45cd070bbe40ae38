/*
 * Groups the content, scrubber and thumbnail renditions of one asset.
 */
package com.ixvevo.android.discover.foliomodel.parser;

class ContentStackAsset {
	public AssetRendition content;
	public AssetRendition scrubber;
	public AssetRendition thumbnail;
}
