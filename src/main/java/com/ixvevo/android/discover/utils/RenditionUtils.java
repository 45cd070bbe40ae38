/*
 * Picks, for each issue, the one folio rendition best suited to the device's display.
 * filterFolioByRenditions groups renditions by issue id (plus subpath for stages) and keeps a
 * viewable rendition over any other. Otherwise it ranks candidates with compareFolioRenditions
 * against the portrait and landscape display spaces and the default orientation, all read once
 * from DeviceUtils. The comparison works in tiers: exact size matches from matchDisplaySpace, then
 * coverage counts from largerThanDisplaySpace, then pixel count or letterbox area from
 * getFolioLetterBoxArea. Each helper returns a map holding both PORTRAIT and LANDSCAPE, and treats
 * a null supported-orientation result like BOTH.
 */
package com.ixvevo.android.discover.utils;

import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A collection of utility functions for handling renditions of folio content
 */
@Singleton
public class RenditionUtils {

    /**
     * Supplies the display spaces and default orientation used in every ranking.
     */
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    LibraryModel _libraryModel;

    /**
     * Decides stage status, viewability and supported orientations for each rendition.
     */
    @Inject
    FolioDescriptorUtils _folioDescriptorUtils;

    @Inject
    public RenditionUtils() {}

    /**
     * Given a List<FolioDescriptor>, remove all renditions of an issue
     * that is not best for the receiver's screen size and aspect ratio.
     * "Best" means:
     * * Larger resolution takes priority
     * * Closer aspect ratio takes priority
     *
     * @param renditions list of a folio renditions
     * @return List of FolioDescriptor of the best rendition for this particular device for all issues
     */
    public List<FolioDescriptor> filterFolioByRenditions(final List<FolioDescriptor> renditions) {
        // Holds at most one rendition per key; a later entry overwrites the held one only under
        // the rules below. An empty input gives an empty list.
        Map<String, FolioDescriptor> issueList = new HashMap<String, FolioDescriptor>();
        // Display values are read once up front, so every comparison in the loop uses the same
        // figures.
        Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
        Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();

        //Keep one rendition per issue, preferring viewable ones, then the best ranked one
        for (FolioDescriptor rendition : renditions) {
            String key = rendition.issueId;

            //Append the subpath to the key for stages
            if (_folioDescriptorUtils.isStage(rendition)) {
                // Stages of one issue get separate keys, for example issue A with subpath s1
                // becomes A_s1, so each stage keeps its own best rendition.
                key += "_" + rendition.subpath;
            }

            FolioDescriptor issueRendition = issueList.get(key);
            if (issueRendition == null) {
                issueList.put(key, rendition);
            } else {
                // Once a viewable rendition holds the key it is never replaced, so the first
                // viewable one seen wins; a viewable newcomer displaces a non-viewable holder
                // without any ranking.
                if (_folioDescriptorUtils.isViewable(issueRendition)) {
                    continue;
                } else if (_folioDescriptorUtils.isViewable(rendition)) {
                    issueList.put(key, rendition);
                    continue;
                }

                // A positive result means the new rendition ranks above the one already held.
                int compareResult = compareFolioRenditions(rendition, issueRendition, portraitDisplaySpace, landscapeDisplaySpace, defaultOrientation);
                if (compareResult > 0) {
                    issueList.put(key, rendition);
                } else if (compareResult == 0) {
                    //Equally ranked, so compare by date - preferring older dates
                    Date rDate = rendition.date;
                    Date iDate = issueRendition.date;
                    // A dated rendition replaces an undated one, and of two dated ones the earlier
                    // date wins; an undated newcomer never replaces anything.
                    if (rDate != null && iDate == null || (rDate != null && iDate != null && rDate.before(iDate)))
                        issueList.put(key, rendition);
                }
            }
        }

        // The order of the result follows HashMap iteration, not the input order.
        return new ArrayList<FolioDescriptor>(issueList.values());
    }

    /**
     * Total pixels of the target size, boxed so callers can use compareTo; 768 by 1024 gives
     * 786432.
     */
    protected Integer getFolioPixelCount(FolioDescriptor descriptor) {
        TargetDimension targetDimensions = descriptor.targetDimensions;
        return targetDimensions.narrowDimension * targetDimensions.wideDimension;
    }

    /**
     * Returns 1 for an orientation when the rendition is at least as large as the display space in
     * both directions there, else 0, and unsupported orientations stay 0. Portrait compares narrow
     * to width and wide to height, while landscape compares narrow to height and wide to width.
     * With a portrait space of 800x1280 and a landscape space of 1280x800, a 1536x2048 rendition
     * supporting both scores 1 and 1.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor descriptor, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace) {
        Map<Orientation, Integer> ret = new HashMap<Orientation, Integer>();
        ret.put(Orientation.LANDSCAPE, 0);
        ret.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(descriptor);
        TargetDimension targetDimensions = descriptor.targetDimensions;

        if (supportedOrientations == null  || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            boolean coversPortrait = (targetDimensions.narrowDimension >= portraitDisplaySpace.width && targetDimensions.wideDimension >= portraitDisplaySpace.height);
            if (coversPortrait) {
                ret.put(Orientation.PORTRAIT, 1);
            }
        }

        if (supportedOrientations == null  || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            boolean coversLandscape = (targetDimensions.narrowDimension >= landscapeDisplaySpace.height && targetDimensions.wideDimension >= landscapeDisplaySpace.width);
            if (coversLandscape) {
                ret.put(Orientation.LANDSCAPE, 1);
            }
        }

        return ret;
    }

    /**
     * Estimates the unused screen area when the rendition is scaled to fit each orientation, so a
     * smaller value is better. An unsupported orientation keeps Integer.MAX_VALUE and therefore
     * ranks last.
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor descriptor, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace) {
        Map<Orientation, Integer> ret = new HashMap<Orientation, Integer>();
        ret.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        ret.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(descriptor);
        TargetDimension targetDimensions = descriptor.targetDimensions;

        if (supportedOrientations == null  || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            int pLetterBoxArea = 0;
            // This is the width the rendition would have if scaled to the full portrait height. If
            // that exceeds the space, the rendition is scaled to the width instead and the gap
            // lies above and below. Example: a space of 800x1280 and a rendition of 768x1024 give
            // 960, which is over 800, so the height becomes 1066 and the area 800*214 = 171200.
            int resizedWidthP = (int)(((float)targetDimensions.narrowDimension * portraitDisplaySpace.height) / targetDimensions.wideDimension);
            if (resizedWidthP > portraitDisplaySpace.width) {
                int resizedHeightP = (int)(((float)targetDimensions.wideDimension * portraitDisplaySpace.width) / targetDimensions.narrowDimension);
                pLetterBoxArea = portraitDisplaySpace.width * (portraitDisplaySpace.height - resizedHeightP);
            } else {
                pLetterBoxArea = portraitDisplaySpace.height * (portraitDisplaySpace.width - resizedWidthP);
            }
            ret.put(Orientation.PORTRAIT, pLetterBoxArea);
        }

        if (supportedOrientations == null  || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            int lLetterBoxArea = 0;
            // Same fit-to-height then fit-to-width pattern, with the rendition's wide side laid
            // along the landscape width.
            int resizedWidthL = (int)(((float)targetDimensions.wideDimension * landscapeDisplaySpace.height) / targetDimensions.narrowDimension);
            if (resizedWidthL > landscapeDisplaySpace.width) {
                int resizedHeightL = (int)(((float)targetDimensions.narrowDimension * landscapeDisplaySpace.width) / targetDimensions.wideDimension);
                lLetterBoxArea = landscapeDisplaySpace.width * (landscapeDisplaySpace.height - resizedHeightL);
            } else {
                lLetterBoxArea = landscapeDisplaySpace.height * (landscapeDisplaySpace.width - resizedWidthL);
            }
            ret.put(Orientation.LANDSCAPE, lLetterBoxArea);
        }

        return ret;
    }

    /**
     * Scores exact size matches per orientation: 2 when the rendition equals the display space in
     * the default orientation, 1 when it equals it in the other supported orientation, and 0
     * otherwise. On a portrait-default 768x1024 device, a 768x1024 rendition supporting both
     * scores 2 plus 1 = 3, while a portrait-only one scores 2.
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor descriptor, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace, Orientation defaultOrientation) {
        Map<Orientation, Integer> ret = new HashMap<Orientation, Integer>();
        ret.put(Orientation.LANDSCAPE, 0);
        ret.put(Orientation.PORTRAIT, 0);
        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(descriptor);
        TargetDimension targetDimensions = descriptor.targetDimensions;

        if (supportedOrientations == null  || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            boolean p = (targetDimensions.narrowDimension == portraitDisplaySpace.width && targetDimensions.wideDimension == portraitDisplaySpace.height);
            if (p) {
                ret.put(Orientation.PORTRAIT, defaultOrientation == Orientation.PORTRAIT ? 2 : 1);
            }
        }

        if (supportedOrientations == null  || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            boolean l = (targetDimensions.narrowDimension == landscapeDisplaySpace.height && targetDimensions.wideDimension == landscapeDisplaySpace.width);
            if (l) {
                ret.put(Orientation.LANDSCAPE, defaultOrientation == Orientation.LANDSCAPE ? 2 : 1);
            }
        }

        return ret;
    }

    /**
     * Returns a positive value when rendition should be preferred over compareTarget and a
     * negative one for the reverse. It returns 0 on a full tie, which the caller breaks by date.
     */
    protected int compareFolioRenditions(FolioDescriptor rendition, FolioDescriptor compareTarget, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace, Orientation defaultOrientation) {
        int compareResult = 0;
        Map<Orientation, Integer> matches = matchDisplaySpace(rendition, portraitDisplaySpace, landscapeDisplaySpace, defaultOrientation);
        // Summing both orientations gives a total from 0 to 3.
        Integer rMatchCount = matches.get(Orientation.PORTRAIT) + matches.get(Orientation.LANDSCAPE);

        matches = matchDisplaySpace(compareTarget, portraitDisplaySpace, landscapeDisplaySpace, defaultOrientation);
        Integer iMatchCount = matches.get(Orientation.PORTRAIT) + matches.get(Orientation.LANDSCAPE);

        //If either rendition exactly matches the display space, prefer the better match
        if (rMatchCount > 0 || iMatchCount > 0) {
            // An exact match on either side settles the result here, and the larger total wins, so
            // 3 beats 2.
            compareResult = rMatchCount.compareTo(iMatchCount);
        } else {
            //In how many orientations is the rendition at least as large as the display space?
            Map<Orientation, Integer> renditionSmallerThan = largerThanDisplaySpace(rendition, portraitDisplaySpace, landscapeDisplaySpace);
            // The count is how many orientations the rendition fully covers, from 0 to 2.
            Integer rSmallerThanCount = renditionSmallerThan.get(Orientation.PORTRAIT) + renditionSmallerThan.get(Orientation.LANDSCAPE);

            Map<Orientation, Integer> compareSmallerThan = largerThanDisplaySpace(compareTarget, portraitDisplaySpace, landscapeDisplaySpace);
            Integer iSmallerThanCount = compareSmallerThan.get(Orientation.PORTRAIT) + compareSmallerThan.get(Orientation.LANDSCAPE);

            //If either rendition is smaller than the display space in every orientation
            if (rSmallerThanCount * iSmallerThanCount == 0) {
                //Prefer the rendition that covers the display space in more orientations
                if (rSmallerThanCount != iSmallerThanCount) {
                    compareResult = rSmallerThanCount.compareTo(iSmallerThanCount);
                } else {
                    //If they are equal, then prefer the one with higher res
                    compareResult = getFolioPixelCount(rendition).compareTo(getFolioPixelCount(compareTarget));
                }
            }  else {
                //Otherwise, both renditions cover the display space somewhere, so see which one
                //leaves the least unused space around the rendition
                Map<Orientation, Integer> rFolioLetterBoxArea = getFolioLetterBoxArea(rendition, portraitDisplaySpace, landscapeDisplaySpace);
                // The letterbox area in the default orientation decides first, and the sign is
                // flipped so the smaller gap ranks higher.
                Integer rLetterBoxArea = rFolioLetterBoxArea.get(defaultOrientation);

                Map<Orientation, Integer> iFolioLetterBoxArea = getFolioLetterBoxArea(compareTarget, portraitDisplaySpace, landscapeDisplaySpace);
                Integer iLetterBoxArea = iFolioLetterBoxArea.get(defaultOrientation);

                compareResult = -rLetterBoxArea.compareTo(iLetterBoxArea);

                //If the areas are still equal, find least area based upon other orientation
                if (compareResult == 0) {
                    // The other orientation's gap counts only when the default-orientation gaps
                    // tie.
                    Orientation oppositeOrientation = (defaultOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
                    rLetterBoxArea = rFolioLetterBoxArea.get(oppositeOrientation);
                    iLetterBoxArea = iFolioLetterBoxArea.get(oppositeOrientation);

                    compareResult = -rLetterBoxArea.compareTo(iLetterBoxArea);
                }
            }
        }

        return compareResult;
    }
}
