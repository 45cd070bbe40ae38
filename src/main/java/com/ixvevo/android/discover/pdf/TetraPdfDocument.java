package com.ixvevo.android.discover.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.ixvevo.android.discover.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument
{
  /**
   * A PageView is a View-based interface that wraps up Tetra-specific document manipulation and keeps track of most
   * of the document state.
   */
  private final PageView _pageView;
  
  public TetraPdfDocument( TetraPdfLibrary pdfLibrary,
                           String filePath )
  {
    super( pdfLibrary, filePath );
    _pageView = new PageView(this);
  }
  
  @Override
  public synchronized void close()
  {
    super.close();
  
    // Ensure the document is closed in Tetra as well.
    _pageView.closeDocument();
  }
  
  public void postToWorkerThread( Runnable runnable )
  {
    // The cast is needed because the field is held as a PdfLibrary. This throws instead of
    // silently dropping the work.
    if ( _pdfLibrary == null )
    {
      throw new IllegalStateException("_pdfLibrary is null");
    }
    ( (TetraPdfLibrary) _pdfLibrary ).postToWorkerThread(runnable);
  }
  
  /**
   *  Request the Tetra bitmap for the page specified in the pageBitmapRequest.
   *  The document is opened first if it has not been opened yet.
   */
  @Override
  public synchronized void getPageBitmapAsync( PdfPageBitmapRequest pageBitmapRequest )
  {
    // Only one render may be in flight per document. A second request before cancelGetPageBitmap
    // clears the flag throws rather than queuing.
    if ( !_renderPending.compareAndSet(false, true) )
    {
      throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
    }
  
    _pdfLibrary.onGetPageBitmap(this);
  
    // Ask the Tetra PageView to get this page's bitmap.
    if ( !_opened )
    {
      // The first request opens the document and carries the request with it. onOpened then marks
      // it open, so later requests go straight to getPageBitmap.
      _pageView.openDocument(pageBitmapRequest);
    }
    else
    {
      _pageView.getPageBitmap(pageBitmapRequest);
    }
  }
  
  @Override
  public RefCountedBitmap getPageBitmapSync( PdfPageBitmapRequest pdfPageBitmapRequest )
  {
    return null;
  }
  
  @Override
  public void cancelGetPageBitmap()
  {
    // getAndSet makes cancel a no-op when nothing is pending, and the PageView cancel runs at most
    // once per request.
    if ( _renderPending.getAndSet(false) )
    {
      _pageView.cancelGetPageBitmap();
    }
  }
  
  public void trimCache( ARDocViewManager arDocViewManager )
  {
    if ( _pdfLibrary != null )
    {
     ( (TetraPdfLibrary) _pdfLibrary ).trimCache(arDocViewManager);
    }
  }
  
  public void onOpened()
  {
    _opened = true;
  }
  
  public PageView getPageView()
  {
    return _pageView;
  }
}
