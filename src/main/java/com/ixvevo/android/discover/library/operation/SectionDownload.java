/*
 * Persists one section's download and, on top of the inherited download behaviour, tracks whether
 * high-priority parts remain so a signal can fire once they are done. preDownloadSection persists
 * the record, marks the section as installed at the server's version, rebuilds the queue from
 * uninstalled parts and arms a flag. notifyOthersPartDone then dispatches the signal once no
 * high-priority part is active or at the head of the queue. reprioritizeArticle lets one article
 * jump ahead: it suspends the other active operations, rebuilds the queue under both locks and
 * resumes with one download at a time. postConstruct creates the signal, so it must run before the
 * signal is used.
 */
package com.ixvevo.android.discover.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.model.OtherFolioPart;
import com.ixvevo.android.discover.model.vo.DownloadPriority;
import com.ixvevo.android.discover.persistence.ModelObjectCache;
import com.ixvevo.android.discover.persistence.Persistable;
import com.ixvevo.android.discover.persistence.PostConstruct;
import com.ixvevo.android.discover.signal.SignalFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct {

    /**
     * Lazily created DAO shared by every instance; getDao builds it on the first call and returns
     * the same object afterwards.
     */
    private static Dao<SectionDownload, String> _dao = null;

    private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
	/**
	 * Armed by preDownloadSection when a high-priority part is pending and cleared just before the
	 * signal dispatches, so each arming yields at most one dispatch.
	 */
	private boolean _shouldNotifyHighPriorityDone = false;

    public static Dao<SectionDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager
                    .createDao(SectionDownload.class);
        }
        return _dao;
    }

    @Override
    protected void notifyOthersPartDone() {
        // Both checks are needed: without the flag the signal would fire after every finished part
        // once no high-priority work is left, and without the scan it would fire while such parts
        // still run or wait at the queue head.
        if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart()) {
            _shouldNotifyHighPriorityDone = false;
            // no high priority parts are left, notify listeners
            this._highPriorityDoneSignal.dispatch(null);
        }
    }

    SectionDownload() {
    }

    /**
     * Returns false only when the section's folio isn't viewable. An article that is already
     * installed, or already at the head of the queue, returns true and changes nothing. The
     * do/while(false) lets each early case break out to the single return.
     */
    boolean reprioritizeArticle(Article high) {
    	boolean ret = true;
    	do {
	    	if (!_getSection().getFolio().isViewable()) {
	    		ret = false;
	    		break;
	    	}
    	
	    	if (high.isInstalled()) {
	    		break;
	    	}

	    	// this article is already next in the download queue
	    	if (_downloadQueue.peek() == high) {
	    		break;
	    	}

	    	_prioritizedArticle = high;
	    	Operation <?> operation;
	    	// suspend current active oprations
            synchronized (_activeDownloads) {
            	boolean shouldResumeHigh = false;
                
                for (FolioPart part : _activeDownloads) {
                	operation = part.getCurrentStateChangingOperation();
                	// The target article keeps running only if its operation exists and is neither
                	// cancelled nor suspended; every other active part has its operation
                	// suspended.
                	if (part.equals(high) && operation != null && !operation.isCancelled() && !operation.isSuspended()) {
                		shouldResumeHigh = true; // resume this article later
                		continue;
                	}
                	
                	if (operation != null) {
                		operation.suspend();
                	}
                }
                
                // Clearing the active set lets the rebuilt queue below pick the suspended parts up
                // again as pending work, while the target is re-added if it was left running.
                _activeDownloads.clear();

                if (shouldResumeHigh) {
                	operation = high.getCurrentStateChangingOperation();
                	if (!operation.isActive()) {
	                	operation.resume();
                	}                	

                	_activeDownloads.add(high);
                }
            }
            
            // hold _activeDownloads so no part is moved into it while the queue is rebuilt
            synchronized (_activeDownloads) {
            	// we do not want anyone add into _downloadQueue before we done here
            	synchronized (_downloadQueue) {
            		// The state stays PAUSED while the queue is emptied and refilled; resume()
            		// below restarts the download afterwards.
            		setState(OperationState.PAUSED);
            		
            		_downloadQueue.clear();
                    Collection<FolioPart<?>> parts = getSection().getPartsMap().values();
        			for(Iterator<FolioPart<?>> ii = parts.iterator(); ii.hasNext();) {
        				FolioPart part = ii.next();
        				// Only uninstalled parts that are not in the active set are queued, so a
        				// target article that is still running is not queued a second time.
        				if (!part.isInstalled() && !_activeDownloads.contains(part)) {
        					_downloadQueue.add(part);
        				}
        			}
        			
            	}
            }
            
            // Downloads are limited to one part at a time before resuming, so the prioritized
            // article does not share bandwidth with other parts.
            NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
        	resume();
    	} while (false);
    	
    	return ret;
    }
    
    @Override
    public void postConstruct() {
        // Records with an id are placed in the DAO's object cache, so a lookup by that id returns
        // this instance. The signal is created after the superclass setup.
        if (getId() != null) {
            try {
                Dao<?, ?> dao = getDao();
                ModelObjectCache cache = (ModelObjectCache) dao.getObjectCache();
                cache.silentPut(SectionDownload.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE,
                        "The was a problem adding a SectionDownload to the database cache",
                        e);
            }
        }
        super.postConstruct();
        _highPriorityDoneSignal = _signalFactory.createSignal();
    }

    public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
		return _highPriorityDoneSignal;
	}

	@Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected void preDownloadSection() {
        try {
            persist();
            // The record is persisted and the section set to the server's current version before
            // the queue is rebuilt from the parts that are not yet installed.
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

            synchronized (_activeDownloads) {
            	synchronized (_downloadQueue) {
	                _downloadQueue.clear();
	
	                Collection<FolioPart<?>> parts = getSection().getPartsMap().values();
	    			for(Iterator<FolioPart<?>> ii = parts.iterator(); ii.hasNext();) {
	    				FolioPart part = ii.next();
	    				if (!part.isInstalled() && !_activeDownloads.contains(part)) {
	    					_downloadQueue.add(part);
	    				}
	    			}
	    			
            		// Computed only after the queue is filled, because hasHighPriorityPart looks
            		// at the queue head as well as the active set.
            		_shouldNotifyHighPriorityDone = hasHighPriorityPart();
            	}
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD,
                    "SQLException in SectionDownload.preDownloadSection, err=%s",
                    e.toString());
        }
    }
    
    /**
     * Checks the active set and only the head of the queue. For example, a queue whose first part
     * has normal priority and whose second is HIGH reports false when nothing high-priority is
     * active.
     */
    private boolean hasHighPriorityPart() {
        synchronized(_activeDownloads) {
			for (FolioPart <?> part : _activeDownloads) {
				if (isHighPriorityPart(part))
					return true; // yes there are other high priority downloads
			}
		}

    	synchronized(_downloadQueue) {
    		FolioPart <?> part = _getDownloadQueue().peek();
    		return (part != null && isHighPriorityPart(part));
        }
		
    }
    
    /**
     * A part counts as high priority when it is flagged HIGH, when it is any OtherFolioPart, or
     * when it is the article at index 0.
     */
    private boolean isHighPriorityPart(FolioPart <?> part) {
		return part.getDownloadPriority().equals(DownloadPriority.HIGH) || 
				part instanceof OtherFolioPart || 
				(part instanceof Article && ((Article) part).getIndex() == 0);
    }
    
}
