/*
 * Builds the folio model from Folio.xml manifests with a pull parser. The top-level path collects
 * metadata, section and article entries into a FolioDescriptor and passes it to the injected
 * FolioFactory. The article path fills a ContentStack with metadata, page assets per orientation
 * and overlays, and createArticleDescriptor then lays the pages out as tiles. Overlay reading is
 * recursive: readOverlay builds a raw overlay, reads its attributes and its asset, binding, action
 * and child elements, and turns containers and slideshows into the multi-state, scrollable-frame
 * and button overlays the viewer renders. The readers consume each element through its end tag so
 * the nextTag() loops stay in step, and parse or runtime errors become a FolioReaderException.
 */
package com.ixvevo.android.discover.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.AdOverlay;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.AudioOverlay;
import com.ixvevo.android.discover.foliomodel.BaseOverlayAction;
import com.ixvevo.android.discover.foliomodel.BindableOverlay;
import com.ixvevo.android.discover.foliomodel.ButtonOverlay;
import com.ixvevo.android.discover.foliomodel.ChangeStateOverlayAction;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.HorizontalJustification;
import com.ixvevo.android.discover.foliomodel.HtmlAsset;
import com.ixvevo.android.discover.foliomodel.HyperlinkOverlay;
import com.ixvevo.android.discover.foliomodel.ImageOverlay;
import com.ixvevo.android.discover.foliomodel.ImagePanOverlay;
import com.ixvevo.android.discover.foliomodel.ImageSequenceOverlay;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.MatchOverlayBinding;
import com.ixvevo.android.discover.foliomodel.MultiStateOverlay;
import com.ixvevo.android.discover.foliomodel.NextStateOverlayAction;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OpenLinkAction;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.OverlayAction;
import com.ixvevo.android.discover.foliomodel.OverlayActionGroup;
import com.ixvevo.android.discover.foliomodel.OverlayEvent;
import com.ixvevo.android.discover.foliomodel.PanoramaOverlay;
import com.ixvevo.android.discover.foliomodel.PauseOverlayAction;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.PlaySlideshowOverlayAction;
import com.ixvevo.android.discover.foliomodel.RasterAsset;
import com.ixvevo.android.discover.foliomodel.ResetOverlayAction;
import com.ixvevo.android.discover.foliomodel.ScalingBehavior;
import com.ixvevo.android.discover.foliomodel.ScrollableFrameOverlay;
import com.ixvevo.android.discover.foliomodel.SetPropertyOverlayAction;
import com.ixvevo.android.discover.foliomodel.SleepOverlayAction;
import com.ixvevo.android.discover.foliomodel.StartOverlayAction;
import com.ixvevo.android.discover.foliomodel.StopOverlayAction;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.foliomodel.VerticalJustification;
import com.ixvevo.android.discover.foliomodel.VideoOverlay;
import com.ixvevo.android.discover.foliomodel.WebviewOverlay;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.FolioFactory;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.model.vo.DownloadPriority;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.model.vo.SectionDescriptor;
import com.ixvevo.android.discover.utils.BaseXmlParser;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the two kinds of Folio.xml: the folio's top-level manifest (folio metadata, sections and
 * articles) and an article's manifest (metadata, page assets per orientation and overlays).
 * Elements are named after the model fields; overlay settings are attributes named after the
 * overlay fields. Bounds are "left,top,width,height" in article pixels (relative to the parent
 * overlay for overlays nested in a container or slideshow), sizes are "WxH", and asset sources
 * are paths relative to the article folder (a PDF page is chosen with "file.pdf#N", N from 1).
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

	/** The order of the six faces of a panorama cube, as PanoramaOverlay stores them */
	private static final List<String> PANORAMA_FACES = Arrays.asList("front", "right", "back", "left", "top", "bottom");

	/** The property of a multi-state overlay that slideshow buttons match to show their selected state */
	private static final String STATE_PROPERTY = "state";

	/**
	 * Filled by field injection after construction; readTopLevelFolioXml needs it, and an instance
	 * built with plain new leaves it null.
	 */
	@Inject FolioFactory _folioFactory;

	@Inject
	public FolioXmlReader() {
	}

	/**
	 * Reads a folio's top-level Folio.xml from the folio folder folioRoot; each article lives in
	 * the sub-folder named by its id. The returned folio owns its sections and articles.
	 */
	public Folio readTopLevelFolioXml(InputStream inputStream, Uri folioRoot) throws FolioReaderException {
		// The root is set before parsing because readArticleEntry derives each article's folder
		// from it while the entries are read.
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.root = new File(folioRoot.getPath());
		try {
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			// The root must be a folio element; anything else throws and is wrapped as a
			// FolioReaderException.
			parser.require(XmlPullParser.START_TAG, null, "folio");
			// nextTag() returns END_TAG at the root's end tag, which ends the loop; it also throws
			// on non-whitespace text between elements, so this level must hold only elements.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if (tagName.equals("sections")) {
					// Each child of sections is taken as a section whatever its tag name; only its
					// name and serverVersion attributes are read.
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						SectionDescriptor section = new SectionDescriptor();
						section.name = parser.getAttributeValue(null, "name");
						section.serverVersion = readInteger(parser, "serverVersion");
						descriptor.sectionDescriptors.add(section);
						// Moves to the section's end tag so the inner nextTag() reaches the next
						// section or the end of sections.
						skipTag(parser);
					}
				} else if (tagName.equals("articles")) {
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						// Entries are read in document order, so each one sees how many came
						// before it when its default index is chosen.
						descriptor.articleDescriptors.add(readArticleEntry(parser, descriptor));
					}
				} else if (!readFolioField(parser, tagName, descriptor)) {
					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Skipping unexpected tag [%s] in folio manifest", tagName);
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException | IOException | ParseException | RuntimeException e) {
			throw new FolioReaderException(e);
		} finally {
			close(inputStream);
		}

		// Filled in after parsing, so a manifest without the element still yields a version.
		if (descriptor.targetViewerVersion == null) {
			descriptor.targetViewerVersion = FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
		}
		// Derived from what was read rather than from any element: an empty or missing sections
		// element gives false.
		descriptor.hasSections = !descriptor.sectionDescriptors.isEmpty();
		// Reached only after a complete parse, by which time the stream has been closed.
		return _folioFactory.createFolio(descriptor);
	}

	/**
	 * Reads an article's Folio.xml, whose assets are relative to articleRoot. In a right-bound
	 * folio, the pages of a horizontal article run from right to left.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream inputStream, File articleRoot, boolean isRightBinding) throws FolioReaderException {
		// ContentStack is handed to readFolioField as a FolioDescriptor, so the shared metadata
		// tags fill it the same way they fill the top-level descriptor.
		ContentStack stack = new ContentStack();
		// Page, audio, video and web sources are resolved against this file URI of the article
		// folder.
		Uri base = Uri.fromFile(articleRoot);
		try {
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "folio");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				// Every case must leave the parser on the element's end tag, or the next nextTag()
				// would land inside that element.
				switch (tagName) {
					case "title": stack.title = readXmlTextNoFail(parser); break;
					// These cases come before the default branch, so for description and
					// lastUpdated the matching cases in readFolioField are never reached in an
					// article manifest.
					case "description": stack.description = readXmlTextNoFail(parser); break;
					case "author": stack.author = readXmlTextNoFail(parser); break;
					case "kicker": stack.kicker = readXmlTextNoFail(parser); break;
					case "section": stack.section = readXmlTextNoFail(parser); break;
					case "tags": readStrings(parser, stack.tags); break;
					case "intents": readStrings(parser, stack.intents); break;
					case "otherMetadata":
						// Each child is one entry; its key attribute is read before the text read
						// moves off the start tag, and a repeated key replaces the earlier value.
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							String key = parser.getAttributeValue(null, "key");
							stack.otherMetadata.put(key, readXmlTextNoFail(parser));
						}
						break;
					case "hasPhoto": stack.hasPhoto = readTextAsBoolean(parser); break;
					case "hasVideo": stack.hasVideo = readTextAsBoolean(parser); break;
					case "hasAudio": stack.hasAudio = readTextAsBoolean(parser); break;
					case "hasSlideshow": stack.hasSlideshow = readTextAsBoolean(parser); break;
					case "isAdvertisement": stack.isAdvertisement = readTextAsBoolean(parser); break;
					case "hideFromToc": stack.hideFromToc = readTextAsBoolean(parser); break;
					case "isTrustedContent": stack.isTrustedContent = readTextAsBoolean(parser); break;
					case "alwaysDisplayOverlays": stack.alwaysDisplayOverlays = readTextAsBoolean(parser, true); break;
					case "enableZooming": stack.enableZooming = readTextAsBoolean(parser); break;
					case "lastUpdated": stack.lastUpdated = parseDateString(readXmlText(parser)); break;
					case "toc":
						// kept relative: the article resolves it against its own root
						stack.toc = Uri.parse(parser.getAttributeValue(null, "source"));
						skipTag(parser);
						break;
					case "layout": stack.layout = LayoutType.fromString(readXmlText(parser)); break;
					case "smoothScrolling": stack.smoothScrolling = SupportedOrientations.fromString(readXmlText(parser)); break;
					// A missing element leaves the list null, which gives null tiles and a null
					// page count; an empty element gives an empty list and zero pages.
					case "portraitAssets": stack.portraitAssets = readAssets(parser, base); break;
					case "landscapeAssets": stack.landscapeAssets = readAssets(parser, base); break;
					case "overlays":
						// Both lists are created even if no overlay follows, so an empty overlays
						// element yields empty lists rather than null.
						stack.portraitOverlays = new ArrayList<Overlay>();
						stack.landscapeOverlays = new ArrayList<Overlay>();
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							// One element may expand into several overlays, such as a slideshow
							// and its buttons, or into none.
							for (Overlay overlay : readOverlay(parser, base)) {
								// An overlay is placed in each orientation it has bounds for; one
								// with neither set of bounds is dropped.
								if (overlay.portraitBounds != null) {
									stack.portraitOverlays.add(overlay);
								}
								if (overlay.landscapeBounds != null) {
									stack.landscapeOverlays.add(overlay);
								}
							}
						}
						break;
					default:
						if (!readFolioField(parser, tagName, stack)) {
							DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Skipping unexpected tag [%s] in article manifest", tagName);
							skipTag(parser);
						}
				}
			}
			// Built inside the try, so layout errors such as a non-numeric PDF page fragment are
			// also wrapped as a FolioReaderException.
			return createArticleDescriptor(stack, articleRoot, isRightBinding);
		} catch (XmlPullParserException | IOException | ParseException | RuntimeException e) {
			throw new FolioReaderException(e);
		} finally {
			close(inputStream);
		}
	}

	/**
	 * Reads one element of folio metadata into the descriptor; false if the tag is none of them.
	 */
	private static boolean readFolioField(XmlPullParser parser, String tagName, FolioDescriptor descriptor) throws XmlPullParserException, IOException, ParseException {
		// Each known case reads the element's text and so consumes the element; the default
		// returns false without moving the parser, leaving the caller to skip it.
		switch (tagName) {
			case "id": descriptor.id = readXmlText(parser); break;
			case "productId": descriptor.productId = readXmlText(parser); break;
			case "issueId": descriptor.issueId = readXmlText(parser); break;
			case "magazineTitle": descriptor.magazineTitle = readXmlText(parser); break;
			case "folioNumber": descriptor.folioNumber = readXmlText(parser); break;
			case "description": descriptor.description = readXmlText(parser); break;
			case "filter": descriptor.filter = readXmlText(parser); break;
			case "date": descriptor.date = parseDateString(readXmlText(parser)); break;
			case "coverDate": descriptor.coverDate = parseDateString(readXmlText(parser)); break;
			case "lastUpdated": descriptor.lastUpdated = parseDateString(readXmlText(parser)); break;
			case "formatVersion": descriptor.formatVersion = Version.fromString(readXmlTextNoFail(parser)); break;
			case "targetViewerVersion": descriptor.targetViewerVersion = Version.fromString(readXmlTextNoFail(parser)); break;
			case "orientation": descriptor.orientation = SupportedOrientations.fromString(readXmlText(parser)); break;
			case "targetDimensions": descriptor.targetDimensions = TargetDimension.fromString(readXmlText(parser)); break;
			case "isRightBinding": descriptor.isRightBinding = readTextAsBoolean(parser); break;
			case "isFree": descriptor.isFree = readTextAsBoolean(parser); break;
			case "serverVersion": descriptor.serverVersion = readTextAsInt(parser); break;
			// downloadSize passes 0 as convertToLong's fallback, while an article entry's
			// downloadSize goes through Long.valueOf.
			case "downloadSize": descriptor.downloadSize = convertToLong(readXmlText(parser), 0); break;
			default: return false;
		}
		return true;
	}

	/**
	 * Reads one entry of articles from its attributes, whatever the element's name, then skips its
	 * content; the folio root must already be set, since the article folder is root/id.
	 */
	private static ArticleDescriptor readArticleEntry(XmlPullParser parser, FolioDescriptor folio) throws XmlPullParserException, IOException {
		ArticleDescriptor article = new ArticleDescriptor();
		article.id = parser.getAttributeValue(null, "id");
		// The fallback passed is the number of entries already read, which is this entry's
		// zero-based position: the third entry passes 2.
		article.index = convertToInt(parser.getAttributeValue(null, "index"), folio.articleDescriptors.size());
		article.section = parser.getAttributeValue(null, "section");
		article.serverVersion = readInteger(parser, "serverVersion");
		String size = parser.getAttributeValue(null, "downloadSize");
		// Long.valueOf throws NumberFormatException on a non-numeric size, and the caller wraps
		// it.
		article.downloadSize = size == null ? null : Long.valueOf(size);
		size = parser.getAttributeValue(null, "uncompressedSize");
		article.uncompressedSize = size == null ? null : Long.valueOf(size);
		article.md5 = parser.getAttributeValue(null, "md5");
		article.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "downloadPriority"));
		// An entry without an id makes this File constructor throw NullPointerException, which the
		// caller wraps as a FolioReaderException.
		article.root = new File(folio.root, article.id);
		skipTag(parser);
		return article;
	}

	/**
	 * Appends each child's text in order, whatever the child's tag name; the loop ends on the
	 * parent's end tag.
	 */
	private static void readStrings(XmlPullParser parser, List<String> strings) throws XmlPullParserException, IOException {
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			strings.add(readXmlTextNoFail(parser));
		}
	}

	/**
	 * Reads the asset elements of one orientation, each a content with optional thumbnail and
	 * scrubber renditions.
	 */
	private static List<ContentStackAsset> readAssets(XmlPullParser parser, Uri base) throws XmlPullParserException, IOException {
		List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();
		// One iteration per asset element; an empty element gives an empty list.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			ContentStackAsset asset = new ContentStackAsset();
			// Inner loop over the renditions; once it ends on the asset's end tag, the outer
			// nextTag() moves on to the next asset.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				AssetRendition rendition = new AssetRendition();
				String type = parser.getAttributeValue(null, "type");
				// A rendition without a type attribute is treated as a raster image.
				rendition.type = type == null ? AssetType.RASTER : AssetType.fromString(type);
				rendition.source = resolve(base, parser.getAttributeValue(null, "source"));
				rendition.size = readDimension(parser.getAttributeValue(null, "size"));
				// All attributes are read before skipTag leaves the start tag.
				skipTag(parser);
				// A rendition with any other tag name is parsed but kept nowhere, and a repeated
				// tag replaces the earlier rendition.
				if (tagName.equals("content")) {
					asset.content = rendition;
				} else if (tagName.equals("thumbnail")) {
					asset.thumbnail = rendition;
				} else if (tagName.equals("scrubber")) {
					asset.scrubber = rendition;
				}
			}
			// Every page needs a content rendition; thumbnail and scrubber may stay null, and
			// createAsset turns null into a null asset.
			if (asset.content == null) {
				throw new XmlPullParserException("Asset without content", parser, null);
			}
			assets.add(asset);
		}
		return assets;
	}

	/**
	 * Reads one overlay element with its assets, bindings and children. Containers and slideshows
	 * come back as the overlays the viewer renders them with, so the list may hold several
	 * overlays (a slideshow's buttons), or none for a type this viewer does not show.
	 */
	private List<Overlay> readOverlay(XmlPullParser parser, Uri base) throws XmlPullParserException, IOException {
		// The type attribute picks the overlay kind; the switch's default covers every kind not
		// built here, and it logs and skips the whole element.
		OverlayType type = OverlayType.fromString(parser.getAttributeValue(null, "type"));
		String id = parser.getAttributeValue(null, "id");
		Overlay overlay;
		switch (type) {
			case AD: overlay = new AdOverlay(id); break;
			case AUDIO: overlay = new AudioOverlay(id); break;
			case BUTTON: overlay = new ButtonOverlay(id); break;
			case CONTAINER:
			// Both kinds are first read as a generic container; the choice between multi-state and
			// scrollable frame is made once the children and states are known.
			case SCROLLABLE_FRAME: overlay = new ContainerOverlay(id); break;
			case HYPERLINK: overlay = new HyperlinkOverlay(id); break;
			case IMAGE: overlay = new ImageOverlay(id); break;
			case IMAGE_PAN: overlay = new ImagePanOverlay(id); break;
			case IMAGE_SEQUENCE: overlay = new ImageSequenceOverlay(id); break;
			case PANORAMA: overlay = new PanoramaOverlay(id); break;
			case SLIDESHOW: overlay = new SlideshowOverlay(id); break;
			case VIDEO: overlay = new VideoOverlay(id); break;
			case WEBVIEW: overlay = new WebviewOverlay(id); break;
			default:
				DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping %s overlay %s", type, id);
				skipTag(parser);
				return Collections.emptyList();
		}
		// Bounds are "left,top,width,height"; a missing attribute gives null, which later decides
		// the orientations the overlay appears in.
		overlay.portraitBounds = readRect(parser.getAttributeValue(null, "portraitBounds"));
		overlay.landscapeBounds = readRect(parser.getAttributeValue(null, "landscapeBounds"));
		overlay.contentDescriptionForAutomation = parser.getAttributeValue(null, "description");
		// Must run here while the parser is still on the start tag that holds the attributes,
		// before the child loop moves it on.
		readOverlaySettings(parser, overlay, base);

		// Slideshow button images are kept apart from the slides, keyed by asset id, until the
		// buttons are built at the end.
		Map<String, Asset> slideshowButtonAssets = new HashMap<String, Asset>();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tagName = parser.getName();
			if (tagName.equals("asset")) {
				OverlayAsset asset = new OverlayAsset();
				asset.id = parser.getAttributeValue(null, "id");
				asset.tag = parser.getAttributeValue(null, "tag");
				asset.source = parser.getAttributeValue(null, "source");
				String assetType = parser.getAttributeValue(null, "type");
				if (assetType != null) {
					asset.type = AssetType.fromString(assetType);
				}
				asset.size = readDimension(parser.getAttributeValue(null, "size"));
				// Only the exact value "landscape" makes a landscape asset; any other value, or
				// none, counts as portrait.
				asset.isLandscape = "landscape".equals(parser.getAttributeValue(null, "orientation"));
				skipTag(parser);
				addOverlayAsset(overlay, asset, base, slideshowButtonAssets);
			} else if (tagName.equals("binding") && overlay instanceof BindableOverlay) {
				OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(parser.getAttributeValue(null, "event")));
				binding.target = parser.getAttributeValue(null, "target");
				// Each child is one action read through its end tag; if several are given, only
				// the last one stays on the binding.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					binding.action = readAction(parser);
				}
				((BindableOverlay) overlay).bindings.add(binding);
			} else if (tagName.equals("match") && overlay instanceof BindableOverlay) {
				MatchOverlayBinding binding = new MatchOverlayBinding();
				binding.target = parser.getAttributeValue(null, "target");
				binding.attributeToMatch = parser.getAttributeValue(null, "attributeToMatch");
				binding.valueToMatch = parser.getAttributeValue(null, "valueToMatch");
				binding.attributeToSet = parser.getAttributeValue(null, "attributeToSet");
				binding.valueToSetIfMatch = parser.getAttributeValue(null, "valueToSetIfMatch");
				binding.valueToSetIfNoMatch = parser.getAttributeValue(null, "valueToSetIfNoMatch");
				skipTag(parser);
				((BindableOverlay) overlay).bindings.add(binding);
			} else if (tagName.equals("overlay") && overlay instanceof ContainerOverlay) {
				ContainerOverlay container = (ContainerOverlay) overlay;
				// Children are read recursively and may expand too; each goes into the container's
				// lists for the orientations it has bounds in.
				for (Overlay child : readOverlay(parser, base)) {
					if (child.portraitBounds != null) {
						container.portraitChildren.add(child);
					}
					if (child.landscapeBounds != null) {
						container.landscapeChildren.add(child);
					}
				}
			} else if (tagName.equals("state") && overlay instanceof ContainerOverlay) {
				String overlays = parser.getAttributeValue(null, "overlays");
				Set<String> ids = new LinkedHashSet<String>();
				// Ids are separated by whitespace: " a  b a " gives {a, b} in that order; a
				// missing or blank attribute gives an empty set, but the state is still recorded.
				if (overlays != null && !overlays.trim().isEmpty()) {
					ids.addAll(Arrays.asList(overlays.trim().split("\\s+")));
				}
				((ContainerOverlay) overlay).overlayStates.put(parser.getAttributeValue(null, "id"), ids);
				skipTag(parser);
			} else if (tagName.equals("event") && overlay instanceof ContainerOverlay) {
				OverlayEvent event = new OverlayEvent();
				event.type = OverlayEvent.Type.fromString(parser.getAttributeValue(null, "type"));
				event.handler = OverlayEvent.Handler.fromString(parser.getAttributeValue(null, "handler"));
				event.reverseDirection = readBoolean(parser, "reverseDirection", false);
				((ContainerOverlay) overlay).overlayEvents.add(event);
				skipTag(parser);
			} else if (tagName.equals("button") && overlay instanceof SlideshowOverlay) {
				SlideshowOverlay.Button button = new SlideshowOverlay.Button();
				button.defaultId = parser.getAttributeValue(null, "default");
				button.selectedId = parser.getAttributeValue(null, "selected");
				button.bounds = readRect(parser.getAttributeValue(null, "bounds"));
				button.targetId = parser.getAttributeValue(null, "target");
				button.stopEnabled = readBoolean(parser, "stopEnabled", false);
				// Buttons go into the layout for their orientation, which is created on first use.
				SlideshowOverlay.Layout layout = getSlideshowLayout((SlideshowOverlay) overlay, "landscape".equals(parser.getAttributeValue(null, "orientation")));
				if (layout.buttons == null) {
					layout.buttons = new ArrayList<SlideshowOverlay.Button>();
				}
				layout.buttons.add(button);
				skipTag(parser);
			} else if (tagName.equals("keyValue") && overlay instanceof AdOverlay) {
				((AdOverlay) overlay).keyValues.put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value"));
				skipTag(parser);
			} else {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Skipping unexpected tag [%s] in overlay %s", tagName, id);
				skipTag(parser);
			}
		}

		if (overlay instanceof ContainerOverlay) {
			ContainerOverlay container = (ContainerOverlay) overlay;
			// Only a plain container with at least one state becomes a multi-state overlay; a
			// scrollable frame, or a container without states, becomes a scrollable frame.
			return Collections.<Overlay>singletonList(type == OverlayType.CONTAINER && !container.overlayStates.isEmpty()
					? createMultiStateOverlay(container) : createScrollableFrameOverlay(container));
		} else if (overlay instanceof SlideshowOverlay) {
			// A slideshow expands into its multi-state overlay followed by one button overlay for
			// each layout button.
			return createSlideshowOverlays((SlideshowOverlay) overlay, slideshowButtonAssets);
		}
		return Collections.singletonList(overlay);
	}

	/**
	 * Reads the attribute settings of an overlay (the parser is on its start tag).
	 */
	private static void readOverlaySettings(XmlPullParser parser, Overlay overlay, Uri base) {
		// Only the first matching branch runs. Each optional attribute falls back to the overlay's
		// current field value, so a missing attribute keeps the value the overlay was constructed
		// with.
		if (overlay instanceof AdOverlay) {
			AdOverlay ad = (AdOverlay) overlay;
			ad.provider = readString(parser, "provider", ad.provider);
			ad.slotName = readString(parser, "slotName", ad.slotName);
			// Keywords are comma-separated and blank items are dropped: "a, b,,c" adds a, b and c.
			ad.keywords.addAll(readList(parser, "keywords"));
			ad.blockingKeywords.addAll(readList(parser, "blockingKeywords"));
		} else if (overlay instanceof AudioOverlay) {
			AudioOverlay audio = (AudioOverlay) overlay;
			// The source is resolved against the article folder; a missing source leaves the uri
			// null.
			audio.uri = resolve(base, parser.getAttributeValue(null, "source"));
			audio.autoStart = readBoolean(parser, "autoStart", audio.autoStart);
			audio.autoStartDelay = readInt(parser, "autoStartDelay", audio.autoStartDelay);
			audio.continuePlayingInBackground = readBoolean(parser, "continuePlayingInBackground", audio.continuePlayingInBackground);
		} else if (overlay instanceof ButtonOverlay) {
			ButtonOverlay button = (ButtonOverlay) overlay;
			button.stateTransitionDuration = readInt(parser, "stateTransitionDuration", button.stateTransitionDuration);
		} else if (overlay instanceof ContainerOverlay) {
			ContainerOverlay container = (ContainerOverlay) overlay;
			String layoutPolicy = parser.getAttributeValue(null, "layoutPolicy");
			if (layoutPolicy != null) {
				container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(layoutPolicy);
			}
			container.showScrollIndicators = readBoolean(parser, "showScrollIndicators", container.showScrollIndicators);
			container.hiddenUntilTriggered = readBoolean(parser, "hiddenUntilTriggered", container.hiddenUntilTriggered);
			container.circularViewEnabled = readBoolean(parser, "circularViewEnabled", container.circularViewEnabled);
			// A state id, resolved to a State object only in createMultiStateOverlay.
			container.defaultState = parser.getAttributeValue(null, "defaultState");
			container.stateTransitionDuration = readInt(parser, "stateTransitionDuration", container.stateTransitionDuration);
		} else if (overlay instanceof HyperlinkOverlay) {
			HyperlinkOverlay link = (HyperlinkOverlay) overlay;
			String url = parser.getAttributeValue(null, "url");
			link.uri = url == null ? null : Uri.parse(url);
			link.uriDescription = parser.getAttributeValue(null, "urlDescription");
			link.requestNavigationConfirmation = readBoolean(parser, "requestNavigationConfirmation", link.requestNavigationConfirmation);
			link.openInApplication = readBoolean(parser, "openInApplication", link.openInApplication);
		} else if (overlay instanceof ImageOverlay) {
			ImageOverlay image = (ImageOverlay) overlay;
			String value = parser.getAttributeValue(null, "backgroundColor");
			// Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
			// IllegalArgumentException on text it does not know, which the callers wrap.
			image.backgroundColor = value == null ? image.backgroundColor : Color.parseColor(value);
			value = parser.getAttributeValue(null, "pdfBackgroundColor");
			image.pdfBackgroundColor = value == null ? image.pdfBackgroundColor : Color.parseColor(value);
			value = parser.getAttributeValue(null, "scalingBehavior");
			image.scalingBehavior = value == null ? image.scalingBehavior : ScalingBehavior.fromString(value);
			value = parser.getAttributeValue(null, "verticalJustification");
			image.verticalJustification = value == null ? image.verticalJustification : VerticalJustification.fromString(value);
			value = parser.getAttributeValue(null, "horizontalJustification");
			image.horizontalJustification = value == null ? image.horizontalJustification : HorizontalJustification.fromString(value);
		} else if (overlay instanceof ImagePanOverlay) {
			ImagePanOverlay pan = (ImagePanOverlay) overlay;
			pan.portraitInitialViewport = readRect(parser.getAttributeValue(null, "portraitInitialViewport"));
			pan.landscapeInitialViewport = readRect(parser.getAttributeValue(null, "landscapeInitialViewport"));
			// Two comma-separated numbers: "0.5,0.5" gives PointF(0.5, 0.5); without the attribute
			// the field keeps its default.
			float[] anchor = readFloats(parser.getAttributeValue(null, "anchorPoint"), 2);
			if (anchor != null) {
				pan.anchorPoint = new PointF(anchor[0], anchor[1]);
			}
		} else if (overlay instanceof ImageSequenceOverlay) {
			ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
			sequence.circularViewEnabled = readBoolean(parser, "circularViewEnabled", sequence.circularViewEnabled);
			sequence.swipeEnabled = readBoolean(parser, "swipeEnabled", sequence.swipeEnabled);
			sequence.tapEnabled = readBoolean(parser, "tapEnabled", sequence.tapEnabled);
			sequence.framesPerSecond = readFloat(parser, "framesPerSecond", sequence.framesPerSecond);
			sequence.autoStart = readBoolean(parser, "autoStart", sequence.autoStart);
			sequence.autoStartDelay = readInt(parser, "autoStartDelay", sequence.autoStartDelay);
			sequence.loopCount = readInt(parser, "loopCount", sequence.loopCount);
			sequence.autoPlayStopAtLast = readBoolean(parser, "autoPlayStopAtLast", sequence.autoPlayStopAtLast);
			sequence.reverseImageOrder = readBoolean(parser, "reverseImageOrder", sequence.reverseImageOrder);
		} else if (overlay instanceof PanoramaOverlay) {
			PanoramaOverlay panorama = (PanoramaOverlay) overlay;
			panorama.upLimit = readFloat(parser, "upLimit", panorama.upLimit);
			panorama.downLimit = readFloat(parser, "downLimit", panorama.downLimit);
			panorama.leftLimit = readFloat(parser, "leftLimit", panorama.leftLimit);
			panorama.rightLimit = readFloat(parser, "rightLimit", panorama.rightLimit);
			panorama.rotX = readFloat(parser, "rotX", panorama.rotX);
			panorama.rotY = readFloat(parser, "rotY", panorama.rotY);
			panorama.initialFieldOfView = readFloat(parser, "initialFieldOfView", panorama.initialFieldOfView);
			panorama.minFieldOfView = readFloat(parser, "minFieldOfView", panorama.minFieldOfView);
			panorama.maxFieldOfView = readFloat(parser, "maxFieldOfView", panorama.maxFieldOfView);
			panorama.useRectilinearFieldOfView = readBoolean(parser, "useRectilinearFieldOfView", panorama.useRectilinearFieldOfView);
		} else if (overlay instanceof SlideshowOverlay) {
			SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
			// Display bounds create the orientation's layout on demand, so a layout exists only if
			// it has display bounds or buttons.
			Rect displayBounds = readRect(parser.getAttributeValue(null, "portraitDisplayBounds"));
			if (displayBounds != null) {
				getSlideshowLayout(slideshow, false).displayBounds = displayBounds;
			}
			displayBounds = readRect(parser.getAttributeValue(null, "landscapeDisplayBounds"));
			if (displayBounds != null) {
				getSlideshowLayout(slideshow, true).displayBounds = displayBounds;
			}
			slideshow.crossFadeImages = readBoolean(parser, "crossFadeImages", slideshow.crossFadeImages);
			// Delays and durations here are in seconds; createSlideshowOverlays converts them to
			// milliseconds.
			slideshow.crossFadeImageDelay = readFloat(parser, "crossFadeImageDelay", slideshow.crossFadeImageDelay);
			slideshow.defaultSelected = readBoolean(parser, "defaultSelected", slideshow.defaultSelected);
			slideshow.autoStart = readBoolean(parser, "autoStart", slideshow.autoStart);
			slideshow.autoStartDelay = readFloat(parser, "autoStartDelay", slideshow.autoStartDelay);
			slideshow.loopCount = readInt(parser, "loopCount", slideshow.loopCount);
			slideshow.reverseImageOrder = readBoolean(parser, "reverseImageOrder", slideshow.reverseImageOrder);
			slideshow.tapEnabled = readBoolean(parser, "tapEnabled", slideshow.tapEnabled);
			slideshow.swipeStop = readBoolean(parser, "swipeStop", slideshow.swipeStop);
			slideshow.autoTransitionDuration = readFloat(parser, "autoTransitionDuration", slideshow.autoTransitionDuration);
			slideshow.autoPlayStopAtLast = readBoolean(parser, "autoPlayStopAtLast", slideshow.autoPlayStopAtLast);
			slideshow.swipeEnabled = readBoolean(parser, "swipeEnabled", slideshow.swipeEnabled);
		} else if (overlay instanceof VideoOverlay) {
			VideoOverlay video = (VideoOverlay) overlay;
			video.uri = resolve(base, parser.getAttributeValue(null, "source"));
			video.playInContext = readBoolean(parser, "playInContext", video.playInContext);
			video.showControlsByDefault = readBoolean(parser, "showControlsByDefault", video.showControlsByDefault);
			video.autoStart = readBoolean(parser, "autoStart", video.autoStart);
			video.autoStartDelay = readInt(parser, "autoStartDelay", video.autoStartDelay);
			video.hideWhenFinishedPlaying = readBoolean(parser, "hideWhenFinishedPlaying", video.hideWhenFinishedPlaying);
			video.allowPause = readBoolean(parser, "allowPause", video.allowPause);
		} else if (overlay instanceof WebviewOverlay) {
			WebviewOverlay web = (WebviewOverlay) overlay;
			web.uri = resolve(base, parser.getAttributeValue(null, "source"));
			web.hasSoftBottom = readBoolean(parser, "hasSoftBottom", web.hasSoftBottom);
			web.autoStart = readBoolean(parser, "autoStart", web.autoStart);
			web.autoStartDelay = readInt(parser, "autoStartDelay", web.autoStartDelay);
			web.useTransparentBackground = readBoolean(parser, "useTransparentBackground", web.useTransparentBackground);
			web.userInteractionEnabled = readBoolean(parser, "userInteractionEnabled", web.userInteractionEnabled);
			web.scaleContentToFit = readBoolean(parser, "scaleContentToFit", web.scaleContentToFit);
			web.isTrustedContent = readBoolean(parser, "isTrustedContent", web.isTrustedContent);
		}
	}

	/**
	 * Hands an overlay asset to the overlay field its tag names, in its orientation.
	 */
	private static void addOverlayAsset(Overlay overlay, OverlayAsset overlayAsset, Uri base, Map<String, Asset> slideshowButtonAssets) throws XmlPullParserException {
		// Overlay assets become Asset objects the same way page assets do, so a PDF source with
		// "#N" selects page N here too.
		AssetRendition rendition = new AssetRendition();
		rendition.type = overlayAsset.type;
		rendition.source = resolve(base, overlayAsset.source);
		rendition.size = overlayAsset.size;
		Asset asset = createAsset(rendition);
		boolean landscape = overlayAsset.isLandscape;
		// A missing tag is treated as empty, which sends the asset to each overlay's default slot.
		String tag = overlayAsset.tag == null ? "" : overlayAsset.tag;

		if (overlay instanceof ImageOverlay) {
			ImageOverlay image = (ImageOverlay) overlay;
			if (tag.equals("thumbnail")) {
				// A "thumbnail" tag fills the PDF thumbnail of that orientation, and any other tag
				// the main image.
				if (landscape) image.landscapePdfThumbnail = asset; else image.portraitPdfThumbnail = asset;
			} else {
				if (landscape) image.landscapeAsset = asset; else image.portraitAsset = asset;
			}
		} else if (overlay instanceof ButtonOverlay) {
			ButtonOverlay button = (ButtonOverlay) overlay;
			switch (tag) {
				case "down": if (landscape) button.landscapeDownAsset = asset; else button.portraitDownAsset = asset; break;
				case "disabled": if (landscape) button.landscapeDisabledAsset = asset; else button.portraitDisabledAsset = asset; break;
				// A selected image is stored only for landscape; a portrait asset tagged
				// "selected" is not kept.
				case "selected": if (landscape) button.landscapeSelectedAsset = asset; break;
				// Untagged or unrecognised tags set the normal image.
				default: if (landscape) button.landscapeNormalAsset = asset; else button.portraitNormalAsset = asset;
			}
		} else if (overlay instanceof HyperlinkOverlay) {
			HyperlinkOverlay link = (HyperlinkOverlay) overlay;
			// Only the asset's uri is kept: "down" sets the pressed image, and any other tag the
			// normal one.
			if (tag.equals("down")) link.downStateAssetUri = asset.uri; else link.upStateAssetUri = asset.uri;
		} else if (overlay instanceof AudioOverlay) {
			AudioOverlay audio = (AudioOverlay) overlay;
			if (tag.equals("pause")) {
				// add creates the list on first use, so play and pause images build up in document
				// order.
				if (landscape) audio.landscapePauseAssets = add(audio.landscapePauseAssets, asset); else audio.portraitPauseAssets = add(audio.portraitPauseAssets, asset);
			} else {
				if (landscape) audio.landscapePlayAssets = add(audio.landscapePlayAssets, asset); else audio.portraitPlayAssets = add(audio.portraitPlayAssets, asset);
			}
		} else if (overlay instanceof ImageSequenceOverlay) {
			ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
			if (landscape) sequence.landscapeAssets = add(sequence.landscapeAssets, asset); else sequence.portraitAssets = add(sequence.portraitAssets, asset);
		} else if (overlay instanceof ImagePanOverlay) {
			ImagePanOverlay pan = (ImagePanOverlay) overlay;
			if (landscape) pan.landscapeAsset = asset; else pan.portraitAsset = asset;
		} else if (overlay instanceof PanoramaOverlay) {
			PanoramaOverlay panorama = (PanoramaOverlay) overlay;
			// The tag names a cube face and its position in PANORAMA_FACES is the array slot, so
			// "back" goes to slot 2; any other tag throws.
			int face = PANORAMA_FACES.indexOf(tag);
			if (face < 0) {
				throw new XmlPullParserException("Unknown panorama face " + tag);
			}
			(landscape ? panorama.landscapeAssets : panorama.portraitAssets)[face] = asset;
		} else if (overlay instanceof SlideshowOverlay) {
			SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
			// Button images wait in the shared map for createSlideshowOverlays; a later asset with
			// the same id replaces the earlier one.
			if (tag.equals("button")) {
				slideshowButtonAssets.put(overlayAsset.id, asset);
			} else if (landscape) {
				// A LinkedHashMap keeps document order as slide order; putting an id again
				// replaces its image but keeps its first position.
				if (slideshow.landscapeAssets == null) slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
				slideshow.landscapeAssets.put(overlayAsset.id, asset);
			} else {
				if (slideshow.portraitAssets == null) slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
				slideshow.portraitAssets.put(overlayAsset.id, asset);
			}
		}
	}

	/**
	 * Returns the list it added to, or a new one when given null, so callers assign the result
	 * back.
	 */
	private static List<Asset> add(List<Asset> assets, Asset asset) {
		List<Asset> result = assets == null ? new ArrayList<Asset>() : assets;
		result.add(asset);
		return result;
	}

	/**
	 * Reads one action element, a group reading its actions in order.
	 */
	private static BaseOverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The element name is the action kind; attributes are read while the parser is still on
		// the start tag.
		String tagName = parser.getName();
		BaseOverlayAction action;
		switch (tagName) {
			case "sequence":
			case "parallel":
				OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(tagName));
				group.loopCount = readInt(parser, "loopCount", group.loopCount);
				group.actions = new ArrayList<BaseOverlayAction>();
				// A group reads its child actions recursively up to its own end tag, so it returns
				// without the skipTag below; of its attributes only loopCount is read.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					group.actions.add(readAction(parser));
				}
				return group;
			case "changeState":
				ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
				changeState.state = parser.getAttributeValue(null, "state");
				action = changeState;
				break;
			case "nextState":
				// Direction defaults to forward when isForwardDirection is missing.
				NextStateOverlayAction nextState = new NextStateOverlayAction(readBoolean(parser, "isForwardDirection", true));
				nextState.stopAtEnd = readBoolean(parser, "stopAtEnd", nextState.stopAtEnd);
				action = nextState;
				break;
			case "playSlideshow":
				PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
				play.stopAtEnd = readBoolean(parser, "stopAtEnd", play.stopAtEnd);
				play.delayInMs = readInt(parser, "delayInMs", play.delayInMs);
				play.reverseDirection = readBoolean(parser, "reverseDirection", play.reverseDirection);
				play.toggle = readBoolean(parser, "toggle", play.toggle);
				play.stateTransitionDurationInMs = readInt(parser, "stateTransitionDurationInMs", play.stateTransitionDurationInMs);
				action = play;
				break;
			case "start":
				StartOverlayAction start = new StartOverlayAction();
				start.stopAtEnd = readBoolean(parser, "stopAtEnd", start.stopAtEnd);
				action = start;
				break;
			case "stop": action = new StopOverlayAction(); break;
			case "pause": action = new PauseOverlayAction(); break;
			case "reset": action = new ResetOverlayAction(); break;
			case "sleep":
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = readInt(parser, "timeInMs", sleep.timeInMs);
				action = sleep;
				break;
			case "openLink":
				action = new OpenLinkAction(Uri.parse(parser.getAttributeValue(null, "url")),
						readBoolean(parser, "requestConfirmation", false), readBoolean(parser, "openInApp", false));
				break;
			case "setProperty":
				SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
				setProperty.propertyName = parser.getAttributeValue(null, "propertyName");
				setProperty.propertyValue = parser.getAttributeValue(null, "propertyValue");
				action = setProperty;
				break;
			default:
				// An unknown action kind aborts the whole parse instead of being skipped.
				throw new XmlPullParserException("Unknown overlay action " + tagName, parser, null);
		}
		// loopCount applies to every single action, but target only to kinds that are
		// OverlayAction.
		action.loopCount = readInt(parser, "loopCount", action.loopCount);
		if (action instanceof OverlayAction) {
			((OverlayAction) action).target = parser.getAttributeValue(null, "target");
		}
		// Consumes the element so the enclosing loop goes on with the next sibling.
		skipTag(parser);
		return action;
	}

	/**
	 * A container with states: each state shows the children its ids name.
	 */
	private static MultiStateOverlay createMultiStateOverlay(ContainerOverlay container) {
		// The multi-state overlay keeps the container's id, so actions that target the container
		// reach it.
		MultiStateOverlay multiState = new MultiStateOverlay(container.id);
		copyOverlay(container, multiState);
		multiState.bindings.addAll(container.bindings);
		multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
		multiState.circularViewEnabled = container.circularViewEnabled;
		multiState.stateTransitionDuration = container.stateTransitionDuration;
		// The last change-state event decides the swipe direction; any type other than vertical
		// swipe counts as horizontal, and without such an event swipeBehavior keeps its default.
		for (OverlayEvent event : container.overlayEvents) {
			if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
				if (event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
					multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
				} else {
					multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
				}
			}
		}
		// One state for each recorded state; children are picked by id from the container lists,
		// so they keep the container's child order rather than the order the ids were listed in,
		// and a child named in no state appears in none.
		for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
			for (Overlay child : container.portraitChildren) {
				if (entry.getValue().contains(child.id)) {
					state.portraitChildren.add(child);
				}
			}
			for (Overlay child : container.landscapeChildren) {
				if (entry.getValue().contains(child.id)) {
					state.landscapeChildren.add(child);
				}
			}
			multiState.states.put(state.id, state);
		}
		// An unknown default-state id, like a missing one, leaves no default state.
		multiState.defaultState = container.defaultState == null ? null : multiState.states.get(container.defaultState);
		return multiState;
	}

	/**
	 * A container without states scrolls its children within its bounds.
	 */
	private static ScrollableFrameOverlay createScrollableFrameOverlay(ContainerOverlay container) {
		ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
		copyOverlay(container, frame);
		frame.bindings.addAll(container.bindings);
		frame.showScrollIndicators = container.showScrollIndicators;
		for (OverlayEvent event : container.overlayEvents) {
			if (event.handler == OverlayEvent.Handler.SCROLL) {
				// The flags are OR-ed over all scroll events, so one vertical and one horizontal
				// event enable both directions.
				frame.allowVerticalScroll |= event.type == OverlayEvent.Type.VERTICAL_SWIPE;
				frame.allowHorizontalScroll |= event.type == OverlayEvent.Type.HORIZONTAL_SWIPE;
			}
		}
		frame.portraitChildren.addAll(container.portraitChildren);
		frame.landscapeChildren.addAll(container.landscapeChildren);
		// Scroll extents and chunk grids are made only for orientations the frame has bounds in.
		if (frame.portraitBounds != null) {
			frame.portraitScrollableBounds = unionOfBounds(frame.portraitChildren, true, frame.portraitBounds);
			frame.portraitOverlayChunkGrid = createChunkGrid(frame.portraitChildren, true, frame.portraitBounds, frame.portraitScrollableBounds);
		}
		if (frame.landscapeBounds != null) {
			frame.landscapeScrollableBounds = unionOfBounds(frame.landscapeChildren, false, frame.landscapeBounds);
			frame.landscapeOverlayChunkGrid = createChunkGrid(frame.landscapeChildren, false, frame.landscapeBounds, frame.landscapeScrollableBounds);
		}
		return frame;
	}

	private static Rect unionOfBounds(List<Overlay> children, boolean portrait, Rect frameBounds) {
		// Children are placed relative to the frame, so the union starts from the frame's own area
		// at the origin: a 768x1024 frame with a child at (0,900,768,2500) scrolls over
		// (0,0,768,2500).
		Rect union = new Rect(0, 0, frameBounds.width(), frameBounds.height());
		for (Overlay child : children) {
			union.union(portrait ? child.portraitBounds : child.landscapeBounds);
		}
		return union;
	}

	/**
	 * Splits the scrollable content into frame-sized chunks, [column][row], each listing the
	 * children that reach into it in stacking order.
	 */
	private static Overlay[][][] createChunkGrid(List<Overlay> children, boolean portrait, Rect frameBounds, Rect scrollableBounds) {
		int chunkWidth = frameBounds.width();
		int chunkHeight = frameBounds.height();
		// Chunks are frame-sized: a 768x1024 frame over 768x2500 content gives 1 column and
		// ceil(2.44) = 3 rows, starting at y 0, 1024 and 2048.
		int columns = (int) Math.ceil((float) scrollableBounds.width() / chunkWidth);
		int rows = (int) Math.ceil((float) scrollableBounds.height() / chunkHeight);
		Overlay[][][] grid = new Overlay[columns][rows][];
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				int left = scrollableBounds.left + x * chunkWidth;
				int top = scrollableBounds.top + y * chunkHeight;
				Rect chunk = new Rect(left, top, left + chunkWidth, top + chunkHeight);
				List<Overlay> inChunk = new ArrayList<Overlay>();
				for (Overlay child : children) {
					// Rect.intersects ignores edges that only touch, so a child ending exactly on
					// a chunk border is not listed in the next chunk.
					if (Rect.intersects(chunk, portrait ? child.portraitBounds : child.landscapeBounds)) {
						inChunk.add(child);
					}
				}
				// A chunk that no child reaches still gets an empty array, not null.
				grid[x][y] = inChunk.toArray(new Overlay[inChunk.size()]);
			}
		}
		return grid;
	}

	/**
	 * A slideshow is shown as a multi-state overlay with one image per state, played by its
	 * bindings, and a button overlay per layout button that switches to its slide and shows itself
	 * selected while that slide is shown.
	 */
	private static List<Overlay> createSlideshowOverlays(SlideshowOverlay slideshow, Map<String, Asset> buttonAssets) {
		List<Overlay> result = new ArrayList<Overlay>();
		// The state-holding overlay takes the slideshow's id, which the generated buttons target.
		MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
		copyOverlay(slideshow, multiState);
		multiState.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
		// A slideshow that stops at the last image is not circular, one not selected by default
		// stays hidden until triggered, and a 0.5 s cross-fade gives a 500 ms state transition,
		// while no cross-fade gives 0.
		multiState.circularViewEnabled = !slideshow.autoPlayStopAtLast;
		multiState.hiddenUntilTriggered = !slideshow.defaultSelected;
		multiState.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
		result.add(multiState);

		// Portrait slide ids come first, then ids found only in landscape: portrait {a, b} and
		// landscape {b, c} give a, b, c, or c, b, a when reverseImageOrder is set.
		Set<String> slides = new LinkedHashSet<String>();
		if (slideshow.portraitAssets != null) slides.addAll(slideshow.portraitAssets.keySet());
		if (slideshow.landscapeAssets != null) slides.addAll(slideshow.landscapeAssets.keySet());
		List<String> order = new ArrayList<String>(slides);
		if (slideshow.reverseImageOrder) {
			Collections.reverse(order);
		}
		for (String slide : order) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(slide, multiState);
			// One image overlay per slide, with id "slideshowId/slide", serves each orientation in
			// which the slide has an image and the slideshow has bounds.
			ImageOverlay image = new ImageOverlay(slideshow.id + "/" + slide);
			if (slideshow.portraitBounds != null && slideshow.portraitAssets != null && slideshow.portraitAssets.containsKey(slide)) {
				image.portraitAsset = slideshow.portraitAssets.get(slide);
				// Image bounds are relative to the slideshow: the layout's display bounds if set,
				// otherwise the slideshow's full size at the origin.
				image.portraitBounds = slideBounds(slideshow.portraitLayout, slideshow.portraitBounds);
				state.portraitChildren.add(image);
			}
			if (slideshow.landscapeBounds != null && slideshow.landscapeAssets != null && slideshow.landscapeAssets.containsKey(slide)) {
				image.landscapeAsset = slideshow.landscapeAssets.get(slide);
				image.landscapeBounds = slideBounds(slideshow.landscapeLayout, slideshow.landscapeBounds);
				state.landscapeChildren.add(image);
			}
			multiState.states.put(slide, state);
			// The first slide in the final order becomes the default state.
			if (multiState.defaultState == null) {
				multiState.defaultState = state;
			}
		}

		PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
		// The duration is in seconds, so 2.5 becomes a 2500 ms delay between slides.
		play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
		play.stopAtEnd = slideshow.autoPlayStopAtLast;
		play.loopCount = slideshow.loopCount;
		play.stateTransitionDurationInMs = multiState.stateTransitionDuration;
		if (slideshow.autoStart) {
			OnEventOverlayBinding enterView = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
			// Auto start plays when the slideshow enters view; with a delay of 1.5 s, a 1500 ms
			// sleep runs first in a sequence.
			if (slideshow.autoStartDelay > 0) {
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
				OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
				group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(sleep, play));
				enterView.action = group;
			} else {
				enterView.action = play;
			}
			multiState.bindings.add(enterView);
		}
		if (slideshow.tapEnabled) {
			// Tapping gets a separate action with the same settings but toggle set, so a tap
			// starts or stops playback.
			PlaySlideshowOverlayAction toggle = new PlaySlideshowOverlayAction();
			toggle.delayInMs = play.delayInMs;
			toggle.stopAtEnd = play.stopAtEnd;
			toggle.loopCount = play.loopCount;
			toggle.stateTransitionDurationInMs = play.stateTransitionDurationInMs;
			toggle.toggle = true;
			OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			click.action = toggle;
			multiState.bindings.add(click);
		}

		// A missing layout or button list counts as no buttons.
		List<SlideshowOverlay.Button> portraitButtons = slideshow.portraitLayout == null || slideshow.portraitLayout.buttons == null
				? Collections.<SlideshowOverlay.Button>emptyList() : slideshow.portraitLayout.buttons;
		List<SlideshowOverlay.Button> landscapeButtons = slideshow.landscapeLayout == null || slideshow.landscapeLayout.buttons == null
				? Collections.<SlideshowOverlay.Button>emptyList() : slideshow.landscapeLayout.buttons;
		// Portrait and landscape buttons are paired by position; pair i becomes the button with id
		// "slideshowId/buttoni".
		for (int i = 0; i < Math.max(portraitButtons.size(), landscapeButtons.size()); i++) {
			ButtonOverlay button = new ButtonOverlay(slideshow.id + "/button" + i);
			SlideshowOverlay.Button layoutButton = null;
			// Portrait placement needs both a portrait button at i and portrait bounds on the
			// slideshow.
			if (i < portraitButtons.size() && slideshow.portraitBounds != null) {
				layoutButton = portraitButtons.get(i);
				// Layout button bounds are relative to the slideshow and are moved here into the
				// slideshow's own coordinate space.
				button.portraitBounds = offset(layoutButton.bounds, slideshow.portraitBounds);
				button.portraitNormalAsset = buttonAssets.get(layoutButton.defaultId);
				button.portraitDownAsset = buttonAssets.get(layoutButton.selectedId);
			}
			if (i < landscapeButtons.size() && slideshow.landscapeBounds != null) {
				// When both orientations have button i, the landscape entry supplies the target
				// and stop setting used by the bindings.
				layoutButton = landscapeButtons.get(i);
				button.landscapeBounds = offset(layoutButton.bounds, slideshow.landscapeBounds);
				button.landscapeNormalAsset = buttonAssets.get(layoutButton.defaultId);
				button.landscapeDownAsset = buttonAssets.get(layoutButton.selectedId);
				// The landscape selected image is the same asset as the pressed image, both taken
				// from the button's selected id.
				button.landscapeSelectedAsset = button.landscapeDownAsset;
			}
			// No button overlay is made when neither orientation applies.
			if (layoutButton == null) {
				continue;
			}

			ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
			changeState.target = slideshow.id;
			changeState.state = layoutButton.targetId;
			OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			// With stopEnabled, a click first stops playback and then switches to the button's
			// slide.
			if (layoutButton.stopEnabled) {
				StopOverlayAction stop = new StopOverlayAction();
				stop.target = slideshow.id;
				OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
				group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(stop, changeState));
				click.action = group;
			} else {
				click.action = changeState;
			}
			button.bindings.add(click);

			// Marks the button selected while the slideshow's state equals the button's target
			// slide, and clears it otherwise.
			MatchOverlayBinding selected = new MatchOverlayBinding();
			selected.target = slideshow.id;
			selected.attributeToMatch = STATE_PROPERTY;
			selected.valueToMatch = layoutButton.targetId;
			selected.attributeToSet = "selected";
			selected.valueToSetIfMatch = "true";
			selected.valueToSetIfNoMatch = "false";
			button.bindings.add(selected);
			result.add(button);
		}
		return result;
	}

	/**
	 * Creates the orientation's layout on first use, so buttons and display bounds can arrive in
	 * any order.
	 */
	private static SlideshowOverlay.Layout getSlideshowLayout(SlideshowOverlay slideshow, boolean landscape) {
		if (landscape) {
			if (slideshow.landscapeLayout == null) slideshow.landscapeLayout = new SlideshowOverlay.Layout();
			return slideshow.landscapeLayout;
		}
		if (slideshow.portraitLayout == null) slideshow.portraitLayout = new SlideshowOverlay.Layout();
		return slideshow.portraitLayout;
	}

	private static Rect slideBounds(SlideshowOverlay.Layout layout, Rect slideshowBounds) {
		return layout != null && layout.displayBounds != null ? layout.displayBounds : new Rect(0, 0, slideshowBounds.width(), slideshowBounds.height());
	}

	private static Rect offset(Rect bounds, Rect parent) {
		// Copies before moving so the layout button's own rect is unchanged: (10,10,60,40) in a
		// slideshow at (100,200) gives (110,210,160,240).
		Rect result = new Rect(bounds);
		result.offset(parent.left, parent.top);
		return result;
	}

	private static void copyOverlay(Overlay from, Overlay to) {
		// The bounds rects are shared with the source overlay, not copied.
		to.portraitBounds = from.portraitBounds;
		to.landscapeBounds = from.landscapeBounds;
		to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
	}

	/**
	 * Lays out an article from what its manifest gave.
	 */
	private static ArticleDescriptor createArticleDescriptor(ContentStack stack, File articleRoot, boolean isRightBinding) {
		ArticleDescriptor article = new ArticleDescriptor();
		article.root = articleRoot;
		article.orientations = stack.orientation;
		article.targetDimensions = stack.targetDimensions;
		article.formatVersion = stack.formatVersion;
		article.targetViewerVersion = stack.targetViewerVersion != null ? stack.targetViewerVersion : FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
		article.portraitLayoutPolicy = stack.layout;
		// Both orientations use the single layout element.
		article.landscapeLayoutPolicy = stack.layout;
		// Smooth scrolling is set per orientation: BOTH enables both, PORTRAIT_ONLY or
		// LANDSCAPE_ONLY enables one, and a missing element enables neither.
		article.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
		article.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
		article.title = stack.title;
		article.description = stack.description;
		article.author = stack.author;
		article.kicker = stack.kicker;
		article.tags = stack.tags;
		article.intents = stack.intents;
		article.otherMetadata = stack.otherMetadata;
		article.hasPhoto = stack.hasPhoto;
		article.hasVideo = stack.hasVideo;
		article.hasAudio = stack.hasAudio;
		article.hasSlideshow = stack.hasSlideshow;
		article.isAdvertisement = stack.isAdvertisement;
		article.hideFromToc = stack.hideFromToc;
		article.isTrustedContent = stack.isTrustedContent;
		article.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
		article.enableZooming = stack.enableZooming;
		article.lastUpdated = stack.lastUpdated;
		article.tocThumbnail = stack.toc == null ? null : stack.toc.toString();

		// Pages are reversed only in horizontal articles of right-bound folios.
		boolean reverse = isRightBinding && stack.layout == LayoutType.HORIZONTAL;
		// Without target dimensions, a page that has no size of its own is 0x0.
		TargetDimension dimensions = stack.targetDimensions != null ? stack.targetDimensions : new TargetDimension(0, 0);
		// Portrait pages default to narrow x wide and landscape pages to wide x narrow, so target
		// dimensions 768/1024 give 768x1024 and 1024x768.
		article.portraitTiles = createTiles(stack.portraitAssets, stack.portraitOverlays, true, stack.layout, reverse,
				new Dimension(dimensions.narrowDimension, dimensions.wideDimension));
		article.landscapeTiles = createTiles(stack.landscapeAssets, stack.landscapeOverlays, false, stack.layout, reverse,
				new Dimension(dimensions.wideDimension, dimensions.narrowDimension));
		// The page count is null when the orientation had no assets element.
		article.portraitPages = article.portraitTiles == null ? null : article.portraitTiles.size();
		article.landscapePages = article.landscapeTiles == null ? null : article.landscapeTiles.size();
		return article;
	}

	/**
	 * Places the pages one after another along the layout (a page without a size takes the
	 * article's) and gives each tile the overlays that reach into it. Reversed pages run from
	 * right to left, their overlays moving with them.
	 */
	private static List<Tile> createTiles(List<ContentStackAsset> assets, List<Overlay> overlays, boolean portrait, LayoutType layout, boolean reverse, Dimension pageSize) {
		if (assets == null) {
			return null;
		}
		boolean horizontal = layout == LayoutType.HORIZONTAL;
		int count = assets.size();
		Rect[] pageBounds = new Rect[count];
		int length = 0;
		// Pages are laid end to end: two 768x1024 pages give (0,0,768,1024) and (768,0,1536,1024)
		// horizontally, or (0,0,768,1024) and (0,1024,768,2048) vertically, and length ends as the
		// total extent.
		for (int i = 0; i < count; i++) {
			Dimension size = assets.get(i).content.size != null ? assets.get(i).content.size : pageSize;
			pageBounds[i] = horizontal ? new Rect(length, 0, length + size.width, size.height) : new Rect(0, length, size.width, length + size.height);
			length += horizontal ? size.width : size.height;
		}

		Tile[] tiles = new Tile[count];
		for (int i = 0; i < count; i++) {
			ContentStackAsset asset = assets.get(i);
			// When reversed, page i takes slot count-1-i and is mirrored across the strip: of
			// three 768-wide pages (length 2304), page 0 moves to 1536..2304 as tile 2.
			int index = reverse ? count - 1 - i : i;
			Rect bounds = reverse ? new Rect(length - pageBounds[i].right, 0, length - pageBounds[i].left, pageBounds[i].bottom) : pageBounds[i];
			tiles[index] = new Tile(index, createAsset(asset.content), bounds, createAsset(asset.thumbnail), createAsset(asset.scrubber));
		}

		if (overlays != null) {
			for (Overlay overlay : overlays) {
				Rect bounds = portrait ? overlay.portraitBounds : overlay.landscapeBounds;
				if (reverse) {
					// The overlay's page is the last page whose left edge is at or before the
					// overlay's left edge, or page 0 if there is none.
					int page = count - 1;
					while (page > 0 && bounds.left < pageBounds[page].left) {
						page--;
					}
					// Moves the overlay by the same amount as its page so it keeps its place on
					// the page: at x 100 on page 0 above, it moves by 2304-768-0 = 1536 to 1636.
					// The overlay's own bounds rect is changed in place.
					bounds.offset(length - pageBounds[page].right - pageBounds[page].left, 0);
				}
				// An overlay is added to every tile it overlaps, so one spanning two pages appears
				// on both; edges that only touch do not count.
				for (Tile tile : tiles) {
					if (Rect.intersects(tile.bounds, bounds)) {
						tile.overlays.add(overlay);
					}
				}
			}
		}
		// Returned as a modifiable list in tile-index order.
		return new ArrayList<Tile>(Arrays.asList(tiles));
	}

	/**
	 * A PDF asset shows the page its source's fragment names, the first page without one.
	 */
	private static Asset createAsset(AssetRendition rendition) {
		if (rendition == null) {
			return null;
		}
		switch (rendition.type) {
			case PDF:
				String page = rendition.source.getFragment();
				Uri uri = rendition.source.buildUpon().fragment(null).build();
				// The fragment is one-based in the source and stored zero-based: "page.pdf#3"
				// gives page index 2 of page.pdf, and a non-numeric fragment throws
				// NumberFormatException.
				return new PdfAsset(uri, page == null ? 0 : Integer.parseInt(page) - 1, rendition.size);
			case HTML:
				return new HtmlAsset(rendition.source, rendition.size);
			default:
				// Every other type, raster included, becomes a raster asset.
				return new RasterAsset(rendition.source, rendition.size);
		}
	}

	/**
	 * A source with a scheme (http, ...) is used as is; a path is a file in the article.
	 */
	private static Uri resolve(Uri base, String source) {
		return source == null ? null : UriUtils.resolveUri(base, source);
	}

	private static Dimension readDimension(String text) {
		if (text == null) {
			return null;
		}
		// Sizes are "WxH", with spaces allowed around the numbers: "768 x 1024" gives 768x1024;
		// any other number of parts throws IllegalArgumentException.
		String[] parts = text.split("x");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Invalid size " + text);
		}
		return new Dimension(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	private static Rect readRect(String text) {
		float[] values = readFloats(text, 4);
		if (values == null) {
			return null;
		}
		// Each number is rounded on its own: "10.4,20.6,100,50" gives left 10, top 21, right 110,
		// bottom 71.
		int left = Math.round(values[0]);
		int top = Math.round(values[1]);
		return new Rect(left, top, left + Math.round(values[2]), top + Math.round(values[3]));
	}

	private static float[] readFloats(String text, int count) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		// A wrong count, such as three numbers for bounds, throws IllegalArgumentException, and
		// Float.parseFloat throws NumberFormatException on a non-number.
		if (parts.length != count) {
			throw new IllegalArgumentException("Expected " + count + " numbers in " + text);
		}
		float[] values = new float[count];
		for (int i = 0; i < count; i++) {
			values[i] = Float.parseFloat(parts[i].trim());
		}
		return values;
	}

	private static List<String> readList(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		List<String> values = new ArrayList<String>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (!item.trim().isEmpty()) {
					values.add(item.trim());
				}
			}
		}
		return values;
	}

	private static String readString(XmlPullParser parser, String name, String defaultValue) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? defaultValue : value;
	}

	private static boolean readBoolean(XmlPullParser parser, String name, boolean defaultValue) {
		return convertToBoolean(parser.getAttributeValue(null, name), defaultValue);
	}

	private static int readInt(XmlPullParser parser, String name, int defaultValue) {
		return convertToInt(parser.getAttributeValue(null, name), defaultValue);
	}

	private static Integer readInteger(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		// Null for a missing attribute, which keeps absence distinct from 0; a non-number throws
		// NumberFormatException.
		return value == null ? null : Integer.valueOf(value);
	}

	private static float readFloat(XmlPullParser parser, String name, float defaultValue) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? defaultValue : Float.parseFloat(value);
	}

	private static void close(InputStream inputStream) {
		if (inputStream != null) {
			try {
				// Close errors are dropped so they cannot hide the parse result or an exception
				// already in flight.
				inputStream.close();
			} catch (IOException e) {
				/* die silently */
			}
		}
	}
}
