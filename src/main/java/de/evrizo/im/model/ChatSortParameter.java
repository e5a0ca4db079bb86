package de.evrizo.im.model;

/**
 * Package-private, so only types in de.evrizo.im.model can refer to it.
 */
enum ChatSortParameter {
	GROUP_ASCENDING, TIME_ASCENDING, TIME_AND_GROUP_ASCENDING
}
