package com.ixvevo.android.discover.utils;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {
	/**
	 * Constructed by the injector; _libraryModel is assigned afterwards, so it is null inside this
	 * constructor.
	 */
	@Inject
	public FolioDescriptorUtils() { }
	
	@Inject
	LibraryModel _libraryModel;

	/**
	 * Gets the most restrictive orientation supported by a Folio.
	 *
	 * @param folioDescriptor The descriptor for the Folio.
	 * @return The most restrictive set of supported orientations for the Folio, or null if the Folio has no articles.
	 */
	public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {
		SupportedOrientations lowestCommonSupportedOrientations = null;
		// The descriptor and its article list must be non-null.
		final List<ArticleDescriptor> articleDescriptors = folioDescriptor.articleDescriptors;
		if (!articleDescriptors.isEmpty()) {
			// The first article is compared with itself on the first pass. Null orientations are
			// skipped in the loop.
			lowestCommonSupportedOrientations = articleDescriptors.get(0).orientations;
			for (ArticleDescriptor articleDescriptor : articleDescriptors) {
				if (articleDescriptor.orientations != null) {
					lowestCommonSupportedOrientations = SupportedOrientations.lowestCommonSupportedOrientation(lowestCommonSupportedOrientations, articleDescriptor.orientations);

					// NONE is the narrowest result, so later articles cannot change it.
					if(lowestCommonSupportedOrientations == SupportedOrientations.NONE)
					{
						break;
					}
				}
			}
		}
		return lowestCommonSupportedOrientations;
	}

	/**
	 * Determines whether the descriptor points to a viewable Folio.
	 * @param folioDescriptor The descriptor for a Folio.
	 * @return True if the Folio is viewable.
	 */
	public boolean isViewable(FolioDescriptor folioDescriptor) {
		// A folio missing from the library counts as not viewable.
		final Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
		return folio == null ? false : folio.isViewable();
	}


	/**
	 * Determines if Folio represented by this descriptor is a stage.
	 *
	 * All stages should have a relative subpath. Overlays should not.
	 *
	 * @param folioDescriptor Folio descriptor to inspect.
     * @return True if the Folio is a stage.
     */
	public boolean isStage(FolioDescriptor folioDescriptor) {
		// A null or empty subpath means not a stage.
		return !Strings.isNullOrEmpty(folioDescriptor.subpath);
	}

}
