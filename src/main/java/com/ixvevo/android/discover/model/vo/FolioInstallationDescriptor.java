/*
 * Adds local install state to a folio descriptor, plus separate lists of article and section
 * install descriptors, both of which start empty rather than null.
 */
package com.ixvevo.android.discover.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor {

    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;

    public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();

}
