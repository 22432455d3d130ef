package unnamed;

import androidx.core.content.FileProvider;

/** The base of UpdateFileProvider: androidx.core's FileProvider serves the paths in its meta-data. */
public class rp0 extends FileProvider {
}
