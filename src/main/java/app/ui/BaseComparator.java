package app.ui;

import java.util.Comparator;

/** The ordering a ChainedComparator falls back on: one of the SortComparator modes. */
public interface BaseComparator extends Comparator {
}
