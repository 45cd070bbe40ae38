/*
 * Command-line utility, run outside the app, that has ORMLite write a table configuration file
 * named ormlite_config.txt for the entity classes listed below, a file ORMLite can load in place
 * of scanning annotations at runtime.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.ixvevo.android.discover.library.operation.FolioArchive;
import com.ixvevo.android.discover.library.operation.FolioDownload;
import com.ixvevo.android.discover.library.operation.FolioUpdate;
import com.ixvevo.android.discover.library.operation.SectionDownload;
import com.ixvevo.android.discover.library.operation.SectionUpdate;
import com.ixvevo.android.discover.library.preview.FolioPreviewRecord;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.OtherFolioPart;
import com.ixvevo.android.discover.model.Section;
import com.ixvevo.android.discover.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
	/**
	 * Only classes in this array get an entry in the generated file, so any new entity has to be
	 * added here.
	 */
	private static final Class<?>[] CLASSES = new Class[] { FolioPreviewRecord.class, Folio.class, Article.class, Section.class, OtherFolioPart.class,
		SectionDownload.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class, SectionUpdate.class, Subscription.class };
	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt", CLASSES);
	}
}
