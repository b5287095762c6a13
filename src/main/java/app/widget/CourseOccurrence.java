/*
 * Immutable value holding one course occurrence as read from the stored schedule: display strings,
 * a color, and start and end timestamps kept as unparsed text. ScheduleStore parses startAt and
 * endAt with its UTC format, so all time checks and ordering happen there, not in this class.
 * equals and hashCode cover all seven fields, so two occurrences that differ only in color or
 * classroom are not equal.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

public final class CourseOccurrence {
    private final String classroom;
    private final String color;
    private final String courseName;
    private final String endAt;
    private final String startAt;
    private final String teacher;
    private final String timeText;

    /**
     * No field is checked for null. ScheduleStore fills each field from optString, which yields an
     * empty string for a missing key rather than null.
     */
    public CourseOccurrence(String courseName, String timeText, String teacher, String classroom, String color, String startAt, String endAt) {
        this.courseName = courseName;
        this.timeText = timeText;
        this.teacher = teacher;
        this.classroom = classroom;
        this.color = color;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    public final String getClassroom() {
        return this.classroom;
    }

    public final String getColor() {
        return this.color;
    }

    public final String getCourseName() {
        return this.courseName;
    }

    public final String getEndAt() {
        return this.endAt;
    }

    public final String getStartAt() {
        return this.startAt;
    }

    public final String getTeacher() {
        return this.teacher;
    }

    public final String getTimeText() {
        return this.timeText;
    }

    /**
     * The fields are folded with multiplier 31 in the same order equals compares them. A null
     * field would throw here, while equals tolerates null through areEqual.
     */
    public int hashCode() {
        return (((((((((((this.courseName.hashCode() * 31) + this.timeText.hashCode()) * 31) + this.teacher.hashCode()) * 31) + this.classroom.hashCode()) * 31) + this.color.hashCode()) * 31) + this.startAt.hashCode()) * 31) + this.endAt.hashCode();
    }

    public String toString() {
        String str = this.courseName;
        String str2 = this.timeText;
        String str3 = this.teacher;
        String str4 = this.classroom;
        String str5 = this.color;
        String str6 = this.startAt;
        String str7 = this.endAt;
        StringBuilder sb = new StringBuilder();
        sb.append("CourseOccurrence(courseName=");
        sb.append(str);
        sb.append(", timeText=");
        sb.append(str2);
        sb.append(", teacher=");
        sb.append(str3);
        sb.append(", classroom=");
        sb.append(str4);
        sb.append(", color=");
        sb.append(str5);
        sb.append(", startAt=");
        sb.append(str6);
        sb.append(", endAt=");
        sb.append(str7);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CourseOccurrence)) {
            return false;
        }
        CourseOccurrence courseOccurrence = (CourseOccurrence) obj;
        // Fields are compared in declaration order, and the comparison stops at the first
        // mismatch.
        return Intrinsics.areEqual(this.courseName, courseOccurrence.courseName) && Intrinsics.areEqual(this.timeText, courseOccurrence.timeText) && Intrinsics.areEqual(this.teacher, courseOccurrence.teacher) && Intrinsics.areEqual(this.classroom, courseOccurrence.classroom) && Intrinsics.areEqual(this.color, courseOccurrence.color) && Intrinsics.areEqual(this.startAt, courseOccurrence.startAt) && Intrinsics.areEqual(this.endAt, courseOccurrence.endAt);
    }
}
