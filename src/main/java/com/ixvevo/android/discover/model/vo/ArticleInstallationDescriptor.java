/*
 * Adds local install state (installed flag, installed version, storage id) to an article
 * descriptor.
 */
package com.ixvevo.android.discover.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor {

	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;

}
