package de.evrizo.im.model;

/**
 * Package-private, so only code in de.evrizo.im.model can use it.
 */
enum SortParameter {
    TYPE_ASCENDING, GROUP_ASCENDING, NAME_ASCENDING, NAME_DESCENDING, STATUS_ASCENDING;
}
