/*
 * Adds local install state (installed flag, installed version, storage id) to a section
 * descriptor.
 */
package com.ixvevo.android.discover.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {

    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;

}
