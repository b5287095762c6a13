/*
 * Orders CourseOccurrence objects by their startAt strings, nulls first; ScheduleStore uses it to
 * sort today's list.
 */
package app.widget;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class StartTimeComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((CourseOccurrence) obj).getStartAt(), ((CourseOccurrence) obj2).getStartAt());
    }
}
