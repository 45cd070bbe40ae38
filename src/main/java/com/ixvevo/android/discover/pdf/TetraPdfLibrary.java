/*
 * Loads the Tetra native library once per instance and, only when that load succeeds, sets up the
 * shared viewer and hands out reference-counted TetraPdfDocument objects cached by file path. A
 * repeated path returns the cached document instead of a new one. Worker tasks and cache trimming
 * both go through the static viewer.
 */
package com.ixvevo.android.discover.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary
{
  /**
   * Static, so every instance shares it, and each successfully initialized constructor replaces
   * it.
   */
  private static ARViewer _arViewer = null;

  public TetraPdfLibrary( Context context )
  {
    super(context);

    // Do really early initialization for the Tetra pdf stuff
    // Note - this loads Tetra from { data }/lib/libAdobeReader.so.
    _initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");

    // If loading fails, no viewer is made here and newPdfDocument returns null for every valid
    // path.
    if ( _initialized )
    {
      ARApp.init(_appContext);

      _arViewer = new ARViewer(_appContext, this);
    }
    else
    {
      DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
    }
  }

  @Override
  public synchronized PdfDocument newPdfDocument( String filePath )
  {
    if ( ( filePath == null ) || filePath.isEmpty() )
    {
      throw new IllegalArgumentException("PDF filePath argument is invalid.");
    }
    
    
    
    // Try to find a cached PdfDocument with this filePath.
    PdfDocument pdfDocument = null;
    // When not initialized this returns null rather than throwing, so callers must check the
    // result.
    if (_initialized)
    {
      ARApp.getBitmapPool().onNewPDFDocument();
  
      pdfDocument = _pdfDocMap.get(filePath);
      
      if ( pdfDocument == null )
      {
        // Didn't find an existing PdfDocument so create and cache one.
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
        pdfDocument = new TetraPdfDocument(this, filePath);
        _pdfDocMap.put(filePath, pdfDocument);
      }
  
      // AddRef runs for both cached and new documents, so two calls with one path return the same
      // object with AddRef applied twice.
      pdfDocument.AddRef();
    }

    return pdfDocument;
  }
  
  /**
   * Do some work on the Tetra thread.
   */
  @Override
  public void postToWorkerThread( Runnable runnable )
  {
    // With no viewer the runnable is dropped without running or reporting.
    if ( _arViewer != null )
    {
      _arViewer.postToWorkerThread(runnable);
    }
  }
  
  @Override
  public synchronized void releaseResources()
  {
    super.releaseResources();
    trimCache(null);
    ARApp.getBitmapPool().releaseResource();
  }
  
  public synchronized void trimCache( ARDocViewManager backPressed )
  {
   if ( _arViewer != null )
    {
      _arViewer.trimCache(backPressed);
    }
  }
}
