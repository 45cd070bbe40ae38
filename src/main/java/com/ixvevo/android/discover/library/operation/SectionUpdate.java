/*
 * Persists an update of a section that is already installed. While the operation is active, each
 * updatable installed part is replaced by a newly created one, and parts dropped by the server are
 * orphaned. The new parts are queued, and progress is rebuilt from the bytes already in place. On
 * persist, the orphaned and new part lists are serialized into one string column. They are read
 * back lazily the first time either list is accessed, so a reloaded record recovers them.
 * getSectionBackupInfo exposes both lists.
 */
package com.ixvevo.android.discover.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.FolioFactory;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.model.OtherFolioPart;
import com.ixvevo.android.discover.model.vo.ArticleInstallationDescriptor;
import com.ixvevo.android.discover.persistence.ModelObjectCache;
import com.ixvevo.android.discover.signal.collection.SignalingMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {

	private static Dao<SectionUpdate, String> _dao = null;

	public static Dao<SectionUpdate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}
		return _dao;
	}

	/**
	 * Set on the first load attempt, so deserialization is tried at most once per instance, even
	 * when it fails.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
	/**
	 * Old parts replaced or dropped by this update; always read through _getOrphanedParts so the
	 * persisted copy is loaded first.
	 */
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
	/**
	 * Parts to download for this update; always read through _getNewParts for the same lazy-load
	 * reason.
	 */
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

	@Inject
	FolioFactory _folioFactory;

	SectionUpdate() {
	}

	@Override
	public void postConstruct() {
		if (getId() != null) {
			try {
				Dao<?, ?> dao = getDao();
				ModelObjectCache cache = (ModelObjectCache) dao.getObjectCache();
				cache.silentPut(SectionUpdate.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE,
						"The was a problem adding a SectionUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	@Override
	public void persist() throws SQLException {
		// Serializes only when either list holds parts; otherwise the column keeps its previous
		// value. Orphans are written first and new parts second, the order loadSerializedData
		// reads them back. A serialization failure is logged and the row is still persisted.
		if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());

			ArrayList<Collection<FolioPart<?>>> objs = new ArrayList<Collection<FolioPart<?>>>(2);
			objs.add(0, _getOrphanedParts());
			objs.add(1, _getNewParts());
			try {
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(objs);
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
			}
		}

		super.persist();
	}

	public SectionBackupInfo getSectionBackupInfo() {
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
		return getDao();
	}

	/**
	 * Encoded form of both part lists; loadSerializedData Base64-decodes it.
	 */
	@DatabaseField(columnName = "serializedUpdatedParts")
	protected String _serializedUpdatedParts;

	@SuppressWarnings("unchecked")
	@Override
	protected void createQueuesAndProgress() {
		FolioPart<?> newPart;

		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());

		// Outside the ACTIVE state the inherited queue and progress setup applies unchanged.
		if(getState() != OperationState.ACTIVE) {
			super.createQueuesAndProgress();
		} else {
			long downloadSize = 0;
			long currentBytesDownloaded = 0;
			long currentBytesValidated = 0;
			long currentBytesExtracted = 0;

			SignalingMap<String, FolioPart<?>> parts = getSection().getPartsMap();

			synchronized (_downloadQueue) {
				// sync'ed in case another thread was reading them
				ArrayList<FolioPart<?>> orphanedPartsList = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> newPartsList = new ArrayList<FolioPart<?>>();

				for (FolioPart part : parts.values()) {
					// Parts whose server version is -1 are orphaned; every other part counts
					// toward the total download size.
					if (part.getCurrentServerVersion() != -1) {
						downloadSize += part.getDownloadSize();

						// Installed parts that cannot update count as fully downloaded, validated
						// and extracted. For example, two such parts of 100 and 50 bytes start all
						// three counters at 150.
						if (part.isInstalled() && !part.canUpdate()) {
							currentBytesDownloaded += part.getDownloadSize();
							currentBytesValidated += part.getDownloadSize();
							currentBytesExtracted += part.getDownloadSize();
						} else {
							// An installed version above -1 means an older copy exists: a new part
							// is built from its installation descriptor and the old one is
							// orphaned. A part that was never installed is queued as it is.
							if (part.getInstalledVersion() > -1) {
								BaseSectionDownload.Progress._partProgressMap.remove(part);

								FolioPart<?> oldPart = part;
								newPart = null;
								ArticleInstallationDescriptor descriptor = part.createArticleInstallationDescriptor(false);
								if (oldPart instanceof Article) {
									newPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
								} else if (oldPart instanceof OtherFolioPart) {
									// Only the non-article part's directory is moved aside, before
									// its replacement is created.
									backupOtherFolioPartDir(part);
									newPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
								}

								DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s", oldPart.getLocalStorageId(), newPart.getLocalStorageId());
								orphanedPartsList.add(oldPart);
								newPartsList.add(newPart);
							} else {
								newPartsList.add(part);
							}
						}
					} else {
						orphanedPartsList.add(part);
					}
				}

				// Each orphan is marked, persisted and dropped from progress tracking. A persist
				// failure is logged, and the loop goes on to the remaining orphans.
				for (FolioPart orphan : orphanedPartsList) {
					orphan.orphan();
					try {
						orphan.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					BaseSectionDownload.Progress._partProgressMap.remove(orphan);
				}
				_getOrphanedParts().addAll(orphanedPartsList);
				for (FolioPart newpart : newPartsList) {
					newpart.associateSection(_getSection(), true);
					newpart.associateFolio(_getSection().getFolio());

					// A new part is queued only when it is neither queued nor already being
					// downloaded.
					if (!_getDownloadQueue().contains(newpart)) {
						if (!_activeDownloads.contains(newpart)) {
							_getDownloadQueue().add(newpart);
						}
					}
					try {
						newpart.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					BaseSectionDownload.Progress._partProgressMap.remove(newpart);
				}

				_getNewParts().addAll(newPartsList);
				// The folio's articles are re-sorted by index because replacement articles were
				// created; the comparator is given the binding direction.
				Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
			}

			// Progress starts from the bytes counted for parts that need no download, against the
			// total size of every part that still exists on the server.
			Progress progress = new Progress(_getSection(), downloadSize);
			progress._bytesDownloaded = currentBytesDownloaded;
			progress._bytesValidated = currentBytesValidated;
			progress._bytesExtracted = currentBytesExtracted;

			updateProgress(progress);
		}
	}

	/**
	 * Both accessors trigger the one-time lazy load before returning the live list.
	 */
	private ArrayList<FolioPart<?>> _getOrphanedParts() {
		loadSerializedData();
		return _orphanedParts;
	}

	private ArrayList<FolioPart<?>> _getNewParts() {
		loadSerializedData();
		return _newParts;
	}

	/**
	 * Persists the record and sets the section's installed version to the server's current one;
	 * unlike SectionDownload, it leaves the queue as createQueuesAndProgress built it.
	 */
	@Override
	protected void preDownloadSection() {
		try {
			persist();
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	private void loadSerializedData() {
		synchronized (_haveLoadedSerializedData) {
			if (!_haveLoadedSerializedData.getAndSet(true)) {
				try {
					synchronized (_orphanedParts) {
						synchronized (_newParts) {
							// Reads only when the column holds data and both lists are still
							// empty, so parts added in memory are never overwritten.
							if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0 && _newParts.size() == 0) {
								// we've not yet done the deserialization, so
								// let's do it now
								byte[] objectData = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
								ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(objectData));

								// Resolves each serialized id back to its FolioPart through
								// FolioPart.queryForId.
								Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
									@Override
									public FolioPart<?> queryForId(String id) throws SQLException {
										return (FolioPart<?>) FolioPart.queryForId(id);
									}
								};

								// Read order matches the write order in persist: orphans first,
								// then new parts.
								_persistenceUtils.readPersistedObjectCollection(in, _orphanedParts, queryable);
								_persistenceUtils.readPersistedObjectCollection(in, _newParts, queryable);

								in.close();
							}
						}
					}
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
				} catch (IOException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		}
	}

	private void backupOtherFolioPartDir(FolioPart<?> part) {
		// move the other folio part directory aside to a backup location
		if (part instanceof OtherFolioPart) {
			File oldFile = part.getRoot();
			if (oldFile != null) {
				try {
					if (oldFile.isDirectory()) {
						// The backup name appends a suffix to the full path; for example, /x/part
						// becomes /x/partTEMP_BACKUP. On success the part's root points at the
						// backup; on failure the root is left unchanged and a warning is logged.
						File tmpFile = new File(oldFile.getAbsolutePath() + "TEMP_BACKUP");
						DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", part.getRoot()
								.getAbsolutePath(), tmpFile.getAbsolutePath());

						if (oldFile.renameTo(tmpFile)) {
							((OtherFolioPart) part).setRoot(_key, tmpFile);
						} else {
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", tmpFile.getAbsolutePath());
						}
					}
				} catch (SecurityException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", oldFile.getAbsolutePath());
				} catch (NullPointerException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", oldFile.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Holds the same list objects the update uses, not copies, so later changes to those lists
	 * show through.
	 */
	public static class SectionBackupInfo {
		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;

		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts) {
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}

		public ArrayList<FolioPart<?>> getOrphanedParts() {
			return _orphanedParts;
		}

		public ArrayList<FolioPart<?>> getNewParts() {
			return _newParts;
		}
	}
}
