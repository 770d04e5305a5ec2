/*
 * Carries the count and byte total of one delete run from DeleteFilesTask to deleteComplete, which
 * copies them into the model.
 */
package net.bradetec.ui.cleanup;

class DeleteResult {
	private int deletedCount;
	private long deletedSize;

	public int getDeletedCount() {
		return deletedCount;
	}

	public void setDeletedCount(int deletedCount) {
		this.deletedCount = deletedCount;
	}

	public long getDeletedSize() {
		return deletedSize;
	}

	public void setDeletedSize(long deletedSize) {
		this.deletedSize = deletedSize;
	}

}
