package com.ixvevo.android.discover.model.vo;

import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.model.DistributionState;
import com.ixvevo.android.discover.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A descriptor object for a Folio that starts with information about the Folio as a whole, then
 * goes into details about individual members (ArticleDescriptor objects).
 */
public class FolioDescriptor implements Serializable {

    /**
     * Has no initializer but still defaults to null, like the other boxed fields.
     */
    public Long downloadSize;

    /**
     * Primitive, so it defaults to false and can never be absent.
     */
    public boolean updateOnly = false;

    public String id = null;

    // Version of the folio descriptor file.
    public Version formatVersion = null;

    public Version targetViewerVersion = null;

    public SupportedOrientations orientation = null;

    public Boolean isRightBinding = null;

    public TargetDimension targetDimensions = null;

    public Date date = null;

    // A timestamp for the latest-article in the folio.
    public Date lastUpdated = null;

    public File root = null;

    /**
     * These two lists start empty rather than null, so they can be iterated without a null check,
     * unlike the article's tile and tag lists.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();

    public String magazineTitle = null;
    public String folioNumber = null;

    public String description = null;
    public String storeDescription = null;
    public String issueTitle = null;

    // The subpath to the folio.xml file from the root download directory.
    public String subpath = null;

    // Some custom filter value for the current folio.
    public String filter = null;

    public Date coverDate = null;

    // the product id associated with this folio
    public String productId = null;

    // This field is used to determine whether the folio is free.
    public Boolean isFree = null;

    // Information coming back from the server.
    public Integer serverVersion = null;

    /**
     * Boxed, so null differs from false and throws if unboxed directly.
     */
    public Boolean hasSections = null;

    // All the preview related information
    public DistributionState distributionState = null;

    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;

    // All subscription related information for this folio

    public String issueId = null;
    /**
     * Price fields are kept as strings and must be parsed before any arithmetic.
     */
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;
    public String subscriberType = null;


}
