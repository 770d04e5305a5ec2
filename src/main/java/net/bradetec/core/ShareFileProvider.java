/*
 * Serves files under AppConfig.appDir read-only to other apps through content URIs. fileFor
 * resolves each URI's last segment to a canonical file inside that folder, and openFile, getType
 * and query all go through it. Inserting, deleting or updating throws
 * UnsupportedOperationException.
 */
package net.bradetec.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider behind content://net.bradetec.provider/bradetec/<path>, the URIs the viewer
 * shares. The single, URL-encoded last segment is a path from the account uid on, relative to
 * AppConfig.appDir.
 */
public class ShareFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	private File fileFor(Uri uri) {
		// The decoded last segment is appended directly to appDir, so it must hold the whole
		// relative path.
		File file = new File(AppConfig.appDir + uri.getLastPathSegment());
		try {
			// The trailing separator keeps a sibling such as "<appDir>x" from passing the prefix
			// test.
			String base = new File(AppConfig.appDir).getCanonicalPath() + File.separator;
			// Canonical resolution removes ".." steps and symbolic links, so "a/../../x" is
			// checked where it really points.
			file = file.getCanonicalFile();
			if (!file.getPath().startsWith(base)) {
				throw new SecurityException("path outside app directory");
			}
		} catch (IOException e) {
			throw new SecurityException("path cannot be resolved");
		}
		return file;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(fileFor(uri).getName());
		// Names without a known extension, including an empty one, fall back to
		// application/octet-stream.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		return mime != null ? mime : "application/octet-stream";
	}

	// Receivers ask for the display name and size of a shared stream.
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = fileFor(uri);
		// Projection, selection and sort order are ignored; the cursor always has one row with the
		// name and byte length.
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		cursor.addRow(new Object[] {file.getName(), file.length()});
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
