/*
 * Reads an article's Folio.xml manifest from the article's root folder and applies the parsed
 * descriptor to the article as an Operation. The constructor passes true to the Operation
 * superclass and sets the article as the operation's owner. doWork opens the manifest through the
 * injected stream factory and parses it with the right-binding flag. It then updates the article
 * with the operation's _key. A missing manifest or a parse error is sent to the logging service
 * with the folio and article ids, logged and rethrown, so the operation fails. Other exceptions
 * pass through without these reports.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.parser.FolioReaderException;
import com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void> {

  private Article _article;
  @Inject LoggingService _loggingService;

  @Inject FileUtils _fileUtils;

  @Inject FolioXmlReader _folioXmlReader;

  @Inject StreamFactory _streamFactory;

  @Inject PersistenceManager _persistenceManager;

  /**
   * Passed to the XML reader so it parses the article for right-side binding.
   */
  boolean _isRightBinding = false;

  public ArticleParse(Article article, boolean isRightBinding) {
    super(true);
    _article = article;
    _isRightBinding = isRightBinding;
    setOwner(article);
  }

  @Override
  public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException,
      Throwable {
    try {
      File folio = _article.getRoot();
      File articleManifestFile = _fileUtils.createFile(folio.getAbsolutePath()
          + File.separatorChar + "Folio.xml");
      InputStream is = _streamFactory.createFileInputStream(articleManifestFile);
      ArticleDescriptor article;
      article = _folioXmlReader.readArticleFolioXml(is, folio, _isRightBinding);
      // _key comes from the Operation superclass and is handed to the article with the parsed
      // descriptor.
      _article.updateWith(_key, article);
    } catch (FileNotFoundException e) {
      _loggingService.createLogBuilder().setIssueId(_article.getFolio().getId())
          .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
          .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
          .setArticleId(_article.getId()).setClientEventUnderlyingReason(
              LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();
      DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s",
          new Object[] { null });
      // Rethrown after reporting so the operation still ends in failure.
      throw e;
    } catch (FolioReaderException e) {
      _loggingService.createLogBuilder().setIssueId(_article.getFolio().getId())
          .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
          .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
          .setArticleId(_article.getId()).setClientEventUnderlyingReason(
              LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();
      DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
      throw e;
    }
  }
}
