/*
 * Supplies the emkey tool's English messages as a ListResourceBundle looked up by key. Messages
 * containing {0} take one MessageFormat-style argument: a file path for the file errors, and the
 * command name for the force error. The four status keys cover these states: configured,
 * configured but also kept in the repository, repository only, and broken.
 */
package oracle.sysman.resources;

import java.util.ListResourceBundle;

/** Messages of the emkey tool (EmKeyUtil). */
public class MntrResourceBundle extends ListResourceBundle {

	/**
	 * Each row pairs a lookup key with its message text. The messages of remove and copy state
	 * their preconditions, which are a valid key in the emkey file and, for removal, a key still
	 * present in the repository.
	 */
	private static final Object[][] CONTENTS = {
			{ "EMKEY_STATUS_OK", "The emkey is configured properly." },
			{ "EMKEY_STATUS_UNSECURE",
					"The emkey is configured properly, but is not secure: it is also stored in the repository." },
			{ "EMKEY_STATUS_IN_REPOS", "The emkey is only in the repository; the emkey file is missing or invalid." },
			{ "EMKEY_STATUS_ERROR", "The emkey is not configured properly or is corrupted." },
			{ "EMKEY_CONFIG_DONE", "The emkey has been configured successfully." },
			{ "EMKEY_CONFIG_FILE_ERROR", "Error accessing the emkey file {0}." },
			{ "EMKEY_CONFIG_FILE_EMKEY_ERROR", "The emkey in the file {0} is invalid." },
			{ "EMKEY_CONFIG_EMKEY_ERROR", "The emkey is invalid." },
			{ "EMKEY_CONFIG_REPOS_ERROR", "The emkey is not present in the repository." },
			{ "EMKEY_CONFIG_FORCE_ERROR",
					"Another emkey file is configured. To replace it, run again with {0} -force." },
			{ "EMKEY_CONFIG_FAILED", "Configuring the emkey failed." },
			{ "REMOVE_EMKEY_DONE", "The emkey has been removed from the repository." },
			{ "REMOVE_EMKEY_ERROR",
					"The emkey could not be removed from the repository: the emkey file must hold a valid key and the repository must still hold it." },
			{ "EMKEY_ALREADY_REMOVED", "The emkey has already been removed from the repository." },
			{ "COPY_EMKEY_DONE", "The emkey has been copied to the repository." },
			{ "COPY_EMKEY_ERROR",
					"The emkey could not be copied to the repository: the emkey file must hold a valid key." },
			{ "EMKEY_ALREADY_COPIED", "The emkey is already present in the repository." } };

	/**
	 * Returns the shared static array itself rather than a copy, so every bundle instance reads
	 * the same rows.
	 */
	protected Object[][] getContents() {
		return CONTENTS;
	}
}
