package fr.pelnenia.impact.core.merge;

/**
 * Merge service, handed in by the library's caller.
 */
public interface IMergedManager {

	boolean isServiceEnabled();

	/**
	 * @param salvoIndex salvo index
	 * @return the merge of the acquisitions behind that salvo
	 */
	IMerge build(int salvoIndex);
}
